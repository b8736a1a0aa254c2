/*
 * Lists the cars of a profile's garage, each row showing the car's logo through the shared
 * ImageLoader and its name, and opens CarActivity for the tapped car. The list view is found in
 * onCreateView and filled in onActivityCreated, once the profile argument can be read; a tap reads
 * the car back from the adapter and passes only its url on.
 */
package ru.renmeto.ui.fragments.profile;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.Car;
import ru.renmeto.data.Profile;
import ru.renmeto.ui.activities.CarActivity;

/**
 * The garage of the profile in the "profile" argument: each car's logo and name. A tap opens the
 * car. A profile without a garage shows an empty list.
 */
public class GarageFragment extends Fragment {
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.garage_fragment, container, false);
        list = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Profile profile = (Profile) getArguments().getSerializable("profile");
        // A missing garage is replaced by a fresh empty list rather than null, so the adapter
        // always has a list to show.
        List<Car> cars = profile.getGarage() != null ? profile.getGarage().getCars() : new ArrayList<Car>();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ArrayAdapter<Car> adapter = new ArrayAdapter<Car>(getActivity(), R.layout.garage_item, cars) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; both the logo and the name are set on every call, so
                // nothing from the row's previous car remains.
                View view = convertView != null ? convertView : inflater.inflate(R.layout.garage_item, parent, false);
                Car car = getItem(position);
                ImageLoader.getInstance().displayImage(car.getLogo(), (ImageView) view.findViewById(R.id.logo));
                ((TextView) view.findViewById(R.id.name)).setText(car.getName());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CarActivity.class);
                // Only the url travels, under "carUrl"; CarActivity gets nothing else about the
                // car from here.
                intent.putExtra("carUrl", adapter.getItem(position).getUrl());
                startActivity(intent);
            }
        });
    }
}
