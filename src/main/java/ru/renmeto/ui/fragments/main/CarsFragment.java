/*
 * Shows a grid of cars from the site's car listing and lets the user filter it by brand through an
 * action-bar drop-down. TaskFragment's first fireTask loads the default listing. onTaskComplete
 * fills the grid and builds the brand list with the current brand first, and picking another brand
 * runs a new CarsTask on that brand's URL. The drop-down is installed only while this page is
 * visible and brands are known, and fireReady swallows the selection that installing it reports.
 */
package ru.renmeto.ui.fragments.main;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.Car;
import ru.renmeto.data.CarBrand;
import ru.renmeto.data.CarBucket;
import ru.renmeto.tasks.jsoup.CarsTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.activities.CarActivity;
import ru.renmeto.ui.dialog.ErrorDialog;
import ru.renmeto.ui.fragments.TaskFragment;

public class CarsFragment extends TaskFragment implements TaskListener<CarBucket>,
        ActionBar.OnNavigationListener {
    private GridView grid;
    private ProgressBar progress;
    private String url;
    private CarsAdapter adapter;

    private List<CarBrand> brands;
    /**
     * currentBrand is the brand last chosen and allBrand is the catch-all entry; both start with
     * the same name and listing URL, and onTaskComplete compares them to order the drop-down.
     */
    private CarBrand currentBrand = new CarBrand("Все", "http://renmeto.ru/auto");
    private CarBrand allBrand = new CarBrand("Все", "http://renmeto.ru/auto");

    private boolean isVisible;
    /**
     * fireReady is false right after the drop-down is set up, so the next selection callback only
     * arms it instead of reloading.
     */
    private boolean fireReady;

    /**
     * TaskFragment may fire the first load here; the drop-down is rebuilt each time the page
     * becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        fireReady = false;
        isVisible = isVisibleToUser;
        if (isVisible) {
            setupActionBar();
        }
    }

    /**
     * Does nothing until a load has produced brands. Spinner items follow the brands order, so
     * position i maps back to brands.get(i).
     */
    private void setupActionBar() {
        if (brands != null) {
            String[] array = new String[brands.size()];
            for (int i = 0; i < brands.size(); i++) {
                array[i] = brands.get(i).getName();
            }
            ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, array);
            navAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getActivity().getActionBar().setListNavigationCallbacks(navAdapter, this);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);

            fireReady = false;
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        CarBrand brand = brands.get(itemPosition);
        // The first callback after setupActionBar, which reports the item the list starts on, only
        // sets fireReady. Later picks load that brand and swap the grid for the spinner until
        // onTaskComplete. Example: picking the third entry runs CarsTask on brands.get(2).getUrl()
        // and makes it currentBrand.
        if (fireReady && brands != null && brand != null) {
            url = brand.getUrl();
            CarsTask task = new CarsTask(getActivity());
            task.setTaskListener(this);

            task.execute(url);

            currentBrand = brand;
            grid.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            fireReady = true;
        }

        // Returning false reports the event as not consumed.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cars_fragment, container, false);
        grid = (GridView) view.findViewById(R.id.grid);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // url is set before calling super because TaskFragment.onActivityCreated may call
        // fireTask, which reads it.
        url = "http://renmeto.ru/auto";
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void fireTask() {
        CarsTask task = new CarsTask(getActivity());
        task.setTaskListener(this);

        task.execute(url);
    }

    /**
     * Visibility changes run even when detached; the adapter and brands are rebuilt only while
     * attached to an activity.
     */
    @Override
    public void onTaskComplete(CarBucket carBucket) {
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        grid.setVisibility(View.VISIBLE);
        if (isAdded()) {
            adapter = new CarsAdapter(getActivity(), carBucket.getCars());
            grid.setAdapter(adapter);

            brands = carBucket.getBrands();
            // The current brand goes to position 0, where the drop-down starts, so the swallowed
            // first selection matches what is shown. If it is not the catch-all, allBrand follows
            // at 1: after picking brand B, the list reads B, catch-all, then the page's brands.
            if (currentBrand.equals(allBrand)) {
                brands.add(0, currentBrand);
            } else {
                brands.add(0, currentBrand);
                brands.add(1, allBrand);
            }

            if (isVisible) {
                setupActionBar();
            }
        }
    }

    /**
     * Shows an error dialog tagged "car", but only while attached. The positive button retries the
     * current url with a new task, and the negative button finishes the activity.
     */
    @Override
    public void onTaskFailed(Exception e) {
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    CarsTask task = new CarsTask(getActivity());
                    task.setTaskListener(CarsFragment.this);
                    if (isAdded()) {
                        task.execute(url);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (isAdded()) {
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
                }
            }
        });
        if (isAdded()) {
            errorDialog.show(getFragmentManager(), "car");
        }
    }

    /**
     * Binds each Car to a grid cell showing its name and photo; a click opens CarActivity for that
     * car.
     */
    public class CarsAdapter extends BaseAdapter {
        private List<Car> cars;
        private Context context;

        private LayoutInflater inflater;

        public CarsAdapter(Context context, List<Car> cars) {
            this.cars = cars;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, giving zero cells.
            return cars != null && !cars.isEmpty() ? cars.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View carView = convertView;
            // A new cell stores its image and text views as tags keyed by their ids, so recycled
            // cells skip findViewById.
            if (carView == null) {
                carView = inflater.inflate(R.layout.car_item, null);

                carView.setTag(R.id.image, carView.findViewById(R.id.image));
                carView.setTag(R.id.text, carView.findViewById(R.id.text));
            }

            ImageView image = (ImageView) carView.getTag(R.id.image);
            TextView text = (TextView) carView.getTag(R.id.text);

            final Car car = cars.get(position);

            text.setText(car.getName());
            // The image view is set visible once its photo finishes loading; until then a recycled
            // cell keeps whatever visibility it had.
            ImageLoader.getInstance().displayImage(car.getPhoto(), image,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                            view.setVisibility(View.VISIBLE);
                        }
                    });

            // The listener is replaced on each bind, so a recycled cell opens the car now at its
            // position and passes that car's URL as "carUrl".
            carView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CarActivity.class);
                    intent.putExtra("carUrl", car.getUrl());
                    startActivity(intent);
                }
            });

            return carView;
        }
    }
}
