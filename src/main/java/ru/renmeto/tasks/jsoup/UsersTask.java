/*
 * Parses a user-list HTML page into User objects. Each tr.user row gives the profile link, avatar,
 * name, online flag and an optional city, plus rating and mileage from the first and second
 * td.rating cells. Page numbers from the pagination block are stored on the first user. Any
 * exception stops parsing, and the users collected so far are returned.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.User;

public class UsersTask extends JsoupTask<List<User>> {

	private static final String USERS_URL = "http://renmeto.ru/users";
	
	public UsersTask(Context context) {
		super(context);
	}

	/**
	 * парсер страницы
	 */
	@Override
	protected List<User> parseDocument(Document document) {
		List<User> users = new ArrayList<User>();
		try {
			Elements userList = document.select("tr.user");

			for (Element row : userList) {
				User user = new User();

				Element link = row.select("a.user").first();
				// The abs: prefix makes jsoup resolve a relative href against the document's base
				// URI, so the stored URL is absolute.
				user.setUrl(link.attr("abs:href"));
				user.setAvatar(row.select("img").first().attr("abs:src"));
				user.setName(link.text());
				user.setOnline(link.hasClass("online"));

				Element city = row.select("div.city").first();
				// Rows without a city div get an empty string instead of null.
				user.setCity(city != null ? city.text() : "");
				user.setRating(row.select("td.rating").first().text());
				user.setMileage(row.select("td.rating").get(1).text());

				users.add(user);
			}

			// пагинация
			List<Integer> pages = new LinkedList<Integer>();
			Elements pagination = document.select("div.pagination").first()
					.select("li");
			for (Element li : pagination) {
				String number = li.text();
				try {
					// Items whose text is not an integer throw here and are skipped, so only page
					// numbers end up in the list.
					pages.add(Integer.parseInt(number));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// пагинацию храним в первом пользователе списка
			users.get(0).setPagination(pages);

		} catch (Exception e) {
			// With no rows, users.get(0) throws and lands here, so an empty list is returned.
			e.printStackTrace();
		}

		return users;
	}
}
