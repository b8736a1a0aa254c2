/*
 * Shows a car's image urls as a grid of thumbnails loaded by the shared ImageLoader, and opens
 * GalleryActivity on a tap. The grid view is looked up in onCreateView and filled in
 * onActivityCreated, so the adapter and click listener are attached only once the view exists and
 * the arguments can be read.
 */
package ru.renmeto.ui.fragments.car;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.renmeto.R;
import ru.renmeto.data.Car;
import ru.renmeto.ui.activities.GalleryActivity;

/**
 * The photos of the car in the "profile" argument as a grid. A tap opens the gallery at that
 * photo.
 */
public class PhotoGridFragment extends Fragment {
    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_grid_fragment, container, false);
        grid = (GridView) view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Car car = (Car) getArguments().getSerializable("profile");
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The adapter works on the car's own images list, so grid positions match list indexes,
        // which the click handler relies on.
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.photo_grid_item, car.getImages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as is; displayImage then loads the new url into it.
                ImageView image = (ImageView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.photo_grid_item, parent, false));
                ImageLoader.getInstance().displayImage(getItem(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list is copied into an ArrayList because putStringArrayListExtra takes only
                // that type, while the car keeps a LinkedList; the tapped position becomes the
                // gallery's start page and the car name its title.
                Intent intent = new Intent(getActivity(), GalleryActivity.class)
                        .putStringArrayListExtra("images", new ArrayList<String>(car.getImages()))
                        .putExtra("position", position)
                        .putExtra("title", car.getName());
                startActivity(intent);
            }
        });
    }
}
