package ru.renmeto;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
    public static final class array {
        public static final int car_titles=0x7f070007;
        public static final int cars_order=0x7f07000a;
        public static final int cars_order_values=0x7f07000b;
        public static final int insert_image_from=0x7f07000f;
        public static final int koap_categories=0x7f07000e;
        public static final int left_menu=0x7f070003;
        public static final int left_menu_anonymous=0x7f070004;
        public static final int main_titles=0x7f070000;
        public static final int main_titles_anonymous=0x7f070001;
        public static final int pdd_categories=0x7f07000d;
        public static final int post_titles=0x7f070005;
        public static final int profile_titles=0x7f070006;
        public static final int signs_categories=0x7f07000c;
        public static final int tracker_titles=0x7f070002;
        public static final int users_order=0x7f070008;
        public static final int users_order_values=0x7f070009;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int app_background=0x7f050000;
        public static final int black=0x7f05000a;
        public static final int blue=0x7f050003;
        public static final int car_item=0x7f050006;
        public static final int comment_author=0x7f05000b;
        public static final int comment_new=0x7f05000c;
        public static final int dark_gray=0x7f050007;
        public static final int gray=0x7f050001;
        public static final int green=0x7f050009;
        public static final int grrrrr=0x7f050005;
        public static final int light_blue=0x7f050004;
        public static final int very_dark_gray=0x7f050002;
        public static final int white=0x7f050008;
    }
    public static final class drawable {
        public static final int action_search=0x7f020000;
        public static final int blue_green_up=0x7f020001;
        public static final int blue_star=0x7f020002;
        public static final int blue_vote_up=0x7f020003;
        public static final int buttons=0x7f020004;
        public static final int color_blue=0x7f020005;
        public static final int color_gray=0x7f020006;
        public static final int content_discard=0x7f020007;
        public static final int content_edit=0x7f020008;
        public static final int content_email=0x7f020009;
        public static final int content_new=0x7f02000a;
        public static final int content_remove=0x7f02000b;
        public static final int dialog=0x7f02000c;
        public static final int drawer_shadow=0x7f02000d;
        public static final int gradient_background=0x7f02000e;
        public static final int green_star=0x7f02000f;
        public static final int ic_action_alerts_and_states_warning=0x7f020010;
        public static final int ic_action_collections_cloud=0x7f020011;
        public static final int ic_action_collections_view_as_list=0x7f020012;
        public static final int ic_action_content_picture=0x7f020013;
        public static final int ic_action_device_access_camera=0x7f020014;
        public static final int ic_action_device_access_storage_1=0x7f020015;
        public static final int ic_action_ic_menu_home=0x7f020016;
        public static final int ic_action_rating_important=0x7f020017;
        public static final int ic_action_social_forward=0x7f020018;
        public static final int ic_action_social_person=0x7f020019;
        public static final int ic_action_social_reply=0x7f02001a;
        public static final int ic_drawer=0x7f02001b;
        public static final int ic_launcher=0x7f02001c;
        public static final int ic_wheel=0x7f02001d;
        public static final int menu_list_divider=0x7f02001e;
        public static final int navigation_accept=0x7f02001f;
        public static final int navigation_refresh=0x7f020020;
        public static final int pagination_item=0x7f020021;
        public static final int rating_bad=0x7f020022;
        public static final int rating_good=0x7f020023;
        public static final int rating_important=0x7f020024;
        public static final int rating_not_important=0x7f020025;
        public static final int social_share=0x7f020026;
        public static final int text_view_border=0x7f020027;
        public static final int w_action_search=0x7f020028;
    }
    public static final class id {
        public static final int action_search=0x7f0a004d;
        public static final int add=0x7f0a0023;
        public static final int answers=0x7f0a0033;
        public static final int author=0x7f0a001b;
        public static final int avatar=0x7f0a0005;
        public static final int bio=0x7f0a0044;
        public static final int bold=0x7f0a0012;
        public static final int buttons=0x7f0a0016;
        public static final int cancel=0x7f0a0018;
        public static final int checked=0x7f0a0046;
        public static final int city=0x7f0a0047;
        public static final int club_list=0x7f0a0010;
        public static final int club_posts=0x7f0a0040;
        public static final int comment_root=0x7f0a0019;
        public static final int comments=0x7f0a0027;
        public static final int comments_new=0x7f0a0045;
        public static final int content=0x7f0a001f;
        public static final int count=0x7f0a0026;
        public static final int counter=0x7f0a0021;
        public static final int date=0x7f0a001c;
        public static final int delete=0x7f0a0049;
        public static final int descr=0x7f0a000b;
        public static final int descr_layout=0x7f0a000a;
        public static final int drawer_layout=0x7f0a0022;
        public static final int engine=0x7f0a0008;
        public static final int favourites=0x7f0a0029;
        public static final int gallery=0x7f0a003e;
        public static final int grid=0x7f0a000c;
        public static final int html=0x7f0a002d;
        public static final int image=0x7f0a0000;
        public static final int info=0x7f0a001a;
        public static final int italic=0x7f0a0013;
        public static final int label_text=0x7f0a002a;
        public static final int layout=0x7f0a003c;
        public static final int left_drawer=0x7f0a0024;
        public static final int list=0x7f0a0004;
        public static final int logo=0x7f0a002c;
        public static final int menu_comment=0x7f0a004c;
        public static final int menu_dislike=0x7f0a004f;
        public static final int menu_favourite=0x7f0a0051;
        public static final int menu_like=0x7f0a004e;
        public static final int menu_refresh=0x7f0a0053;
        public static final int menu_share=0x7f0a0050;
        public static final int menu_subscribe=0x7f0a004a;
        public static final int menu_unfavourite=0x7f0a0052;
        public static final int menu_unsubscribe=0x7f0a004b;
        public static final int mileage=0x7f0a0048;
        public static final int name=0x7f0a000d;
        public static final int number=0x7f0a0030;
        public static final int online=0x7f0a0042;
        public static final int pager=0x7f0a002b;
        public static final int pagerTabStrip=0x7f0a002e;
        public static final int percent=0x7f0a0039;
        public static final int photo=0x7f0a0015;
        public static final int poll_layout=0x7f0a0031;
        public static final int poll_title=0x7f0a0032;
        public static final int post_layout=0x7f0a003d;
        public static final int post_title=0x7f0a0041;
        public static final int posts=0x7f0a000e;
        public static final int power=0x7f0a0009;
        public static final int progress=0x7f0a0002;
        public static final int progressbar=0x7f0a0038;
        public static final int purchase_year=0x7f0a0007;
        public static final int rating=0x7f0a0043;
        public static final int results=0x7f0a0034;
        public static final int rich_buttons=0x7f0a0011;
        public static final int scroll=0x7f0a0003;
        public static final int send=0x7f0a002f;
        public static final int submit=0x7f0a0017;
        public static final int subscribers=0x7f0a000f;
        public static final int switch_button=0x7f0a0037;
        public static final int text=0x7f0a0001;
        public static final int thumbnail=0x7f0a003f;
        public static final int title=0x7f0a0025;
        public static final int underline=0x7f0a0014;
        public static final int unread_comments=0x7f0a0028;
        public static final int vote_button=0x7f0a0036;
        public static final int vote_buttons=0x7f0a0035;
        public static final int voted=0x7f0a003a;
        public static final int voted_total=0x7f0a003b;
        public static final int votes=0x7f0a001d;
        public static final int web_content=0x7f0a001e;
        public static final int wheel=0x7f0a0020;
        public static final int year=0x7f0a0006;
    }
    public static final class layout {
        public static final int car_item=0x7f030000;
        public static final int car_profile_fragment=0x7f030001;
        public static final int cars_fragment=0x7f030002;
        public static final int club_item=0x7f030003;
        public static final int club_type=0x7f030004;
        public static final int clubs_fragment=0x7f030005;
        public static final int comment_dialog=0x7f030006;
        public static final int comment_item=0x7f030007;
        public static final int comments_fragment=0x7f030008;
        public static final int discussions_activity=0x7f030009;
        public static final int drawer_list_item=0x7f03000a;
        public static final int feed_fragment=0x7f03000b;
        public static final int feed_item=0x7f03000c;
        public static final int fragment_sample=0x7f03000d;
        public static final int gallery_activity=0x7f03000e;
        public static final int gallery_item=0x7f03000f;
        public static final int garage_fragment=0x7f030010;
        public static final int garage_item=0x7f030011;
        public static final int html_page=0x7f030012;
        public static final int main_activity=0x7f030013;
        public static final int messages_activity=0x7f030014;
        public static final int pagination_item=0x7f030015;
        public static final int pdd_activity=0x7f030016;
        public static final int pdd_item=0x7f030017;
        public static final int photo_grid_item=0x7f030018;
        public static final int poll_layout=0x7f030019;
        public static final int poll_result_item=0x7f03001a;
        public static final int post_activity=0x7f03001b;
        public static final int post_fragment=0x7f03001c;
        public static final int posts_activity=0x7f03001d;
        public static final int profile_activity=0x7f03001e;
        public static final int profile_comment_item=0x7f03001f;
        public static final int profile_fragment=0x7f030020;
        public static final int search_activity=0x7f030021;
        public static final int sign_item=0x7f030022;
        public static final int text_item=0x7f030023;
        public static final int text_list_activity=0x7f030024;
        public static final int tracker_activity=0x7f030025;
        public static final int tracker_item=0x7f030026;
        public static final int tracker_posts_fragment=0x7f030027;
        public static final int user_item=0x7f030028;
        public static final int users_fragment=0x7f030029;
    }
    public static final class menu {
        public static final int club=0x7f090000;
        public static final int comments=0x7f090001;
        public static final int main=0x7f090002;
        public static final int post=0x7f090003;
        public static final int update=0x7f090004;
    }
    public static final class string {
        public static final int action_websearch=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int app_not_available=0x7f060003;
        public static final int are_you_sure=0x7f060016;
        public static final int choose_answer=0x7f060028;
        public static final int club_subscribed=0x7f060017;
        public static final int club_unsubscribed=0x7f060018;
        public static final int clubs=0x7f060006;
        public static final int drawer_close=0x7f060002;
        public static final int drawer_open=0x7f060001;
        public static final int error=0x7f06001f;
        public static final int favourites=0x7f06000d;
        public static final int insert_url=0x7f060026;
        public static final int koaps=0x7f06000b;
        public static final int load_more=0x7f06001b;
        public static final int load_old=0x7f06001c;
        public static final int loading=0x7f060005;
        public static final int menu_comment=0x7f06000f;
        public static final int menu_favourite=0x7f060011;
        public static final int menu_like=0x7f06000e;
        public static final int menu_refresh=0x7f060014;
        public static final int menu_share=0x7f060010;
        public static final int menu_subscribe=0x7f060012;
        public static final int menu_unsubscribe=0x7f060013;
        public static final int messages=0x7f060027;
        public static final int no=0x7f060022;
        public static final int pdds=0x7f06000a;
        public static final int posts=0x7f060007;
        public static final int punkt=0x7f06001d;
        public static final int refresh=0x7f06001e;
        public static final int signs=0x7f06000c;
        public static final int something_wrong=0x7f060015;
        public static final int subscribers=0x7f060008;
        public static final int switch_=0x7f060025;
        public static final int total_voted=0x7f060023;
        public static final int tracker=0x7f06002a;
        public static final int tracker_clear=0x7f060019;
        public static final int tracker_remove=0x7f06001a;
        public static final int update=0x7f060020;
        public static final int updated=0x7f060009;
        public static final int view_gallery=0x7f060029;
        public static final int vote=0x7f060024;
        public static final int yes=0x7f060021;
    }
    public static final class style {
        public static final int Renmeto_ActionBar=0x7f080001;
        public static final int CustomTabWidget=0x7f080004;
        public static final int CustomTabWidgetText=0x7f080005;
        public static final int TabText=0x7f080003;
        public static final int Theme_Renmeto=0x7f080000;
        public static final int TitleText=0x7f080002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
