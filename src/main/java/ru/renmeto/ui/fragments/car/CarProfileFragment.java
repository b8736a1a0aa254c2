/*
 * Fills a car profile screen from a Car passed in the fragment arguments: year, purchase year,
 * engine, power, an optional description and a logo. onCreateView looks up the widgets, and
 * onActivityCreated, which runs after it, fills them.
 */
package ru.renmeto.ui.fragments.car;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.renmeto.R;
import ru.renmeto.data.Car;

public class CarProfileFragment extends Fragment {
    private LinearLayout list;
    private ProgressBar progress;

    private TextView year;
    private TextView purchaseYear;
    private TextView engine;
    private TextView power;
    private TextView description;
    private ImageView avatar;
    private LinearLayout descrLayout;

    private Car car;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.car_profile_fragment, container, false);
        list = (LinearLayout) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        year = (TextView) view.findViewById(R.id.year);
        purchaseYear = (TextView) view.findViewById(R.id.purchase_year);
        engine = (TextView) view.findViewById(R.id.engine);
        power = (TextView) view.findViewById(R.id.power);
        description = (TextView) view.findViewById(R.id.descr);
        avatar = (ImageView) view.findViewById(R.id.avatar);

        descrLayout = (LinearLayout) view.findViewById(R.id.descr_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Expects a serializable Car stored under "profile" in the arguments; nothing is loaded
        // from the network here.
        car = (Car) getArguments().getSerializable("profile");

        // The spinner is hidden and the list shown even when no car is given, so the fields then
        // keep the layout's defaults.
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        list.setVisibility(View.VISIBLE);
        if (car != null && isAdded()) {
            year.setText(car.getYear());
            purchaseYear.setText(car.getPurchaseYear());
            engine.setText(car.getEngine());
            power.setText(car.getPower());
            // A null description hides its whole row instead of showing an empty label.
            if (car.getDescription() != null)
                description.setText(car.getDescription());
            else
                descrLayout.setVisibility(View.GONE);
            // The shared ImageLoader instance fetches the logo URL and sets it on the avatar
            // asynchronously.
            ImageLoader.getInstance().displayImage(car.getLogo(), avatar);

        }
    }
}
