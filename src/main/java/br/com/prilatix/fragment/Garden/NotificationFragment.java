/*
 * Lists the notifications of the current garden or kitchen garden in an expandable list whose
 * groups may carry products. onCreateView stores its three views in static fields, reads the
 * token, builds the adapter over two fragment-owned lists, and starts one
 * AsyncListNotificationGarden load when the device is connected. The task is a static nested
 * class. It gets the token, activity, adapter and list through its constructor but reaches the
 * views through those static fields, so they must be set before it runs and they refer to the most
 * recently created view. The URL depends on the host activity's type and on an id held statically
 * by that activity.
 */
package br.com.prilatix.fragment.Garden;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.activity.KitchenGardenActivity;
import br.com.prilatix.adapter.NotificationGardenAdapter;
import br.com.prilatix.entity.Garden.NotificationGardenEntity;
import br.com.prilatix.entity.Garden.ProductsEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NotificationFragment extends Fragment {

    /**
     * Static so the static task can reach them, and each onCreateView overwrites them with the
     * newest view's widgets.
     */
    public static ImageView ivNotTask;
    public static ExpandableListView elvNotification;
    public static LinearLayout llTransparence;

    private SharedPreferences preferences;
    private String token;

    /**
     * Group data shared by reference with the adapter and the task, which refills it in place.
     */
    private List<NotificationGardenEntity> notificationGardenEntities;
    private List<ProductsEntity> productsEntities;
    private NotificationGardenAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications, null);

        elvNotification = (ExpandableListView) view.findViewById(R.id.elvNotification);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        ivNotTask = (ImageView) view.findViewById(R.id.ivNotTask);

        //take information about token (shared preferences)
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        notificationGardenEntities = new ArrayList<>();
        productsEntities = new ArrayList<>();
        // The adapter also receives the ExpandableListView itself and the product list.
        adapter = new NotificationGardenAdapter(getActivity(), notificationGardenEntities, elvNotification, productsEntities);
        elvNotification.setAdapter(adapter);

        /*
         * When expanding a tab, collapse the others that have products
         */
        elvNotification.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Checks every other group. For example, expanding group 2 of 4 collapses groups
                // 0, 1 and 3 when they hold products.
                for (int j = 0; j < adapter.getGroupCount(); j++) {
                    if (j != groupPosition) {

                        List<ProductsEntity> p = ((NotificationGardenEntity) adapter.getGroup(j)).getProductsEntities();
                        // Groups whose product list is null or empty keep their current state.
                        if (p != null && !p.isEmpty()) {
                            elvNotification.collapseGroup(j);
                        }
                    }
                }
            }
        });

        //Execute async to list notifications
        if (Utilities.verifyConnection(getActivity())) {
            // Only connectivity is checked here. With no saved token, addHeader in the task
            // throws, the generic catch returns null and the error toast is shown.
            new AsyncListNotificationGarden(token, getActivity(), adapter, notificationGardenEntities).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /*
     * AsyncTask to list notifications
     */
    public static class AsyncListNotificationGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<NotificationGardenEntity>> {

        /**
         * Held from the constructor so the static class needs no fragment reference. The activity
         * supplies resources, the URL choice and the toast context.
         */
        String token;
        Activity activity;
        NotificationGardenAdapter adapter;
        List<NotificationGardenEntity> notificationGardenEntities;

        public AsyncListNotificationGarden(String token, Activity activity, NotificationGardenAdapter adapter,
                                           List<NotificationGardenEntity> notificationGardenEntities) {
            this.token = token;
            this.activity = activity;
            this.adapter = adapter;
            this.notificationGardenEntities = notificationGardenEntities;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resets to the list view, undoing an earlier code-2 swap to ivNotTask.
            llTransparence.setVisibility(View.VISIBLE);
            elvNotification.setVisibility(View.VISIBLE);
            ivNotTask.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<NotificationGardenEntity> doInBackground(Void... temp) {
            ResultWithContentArrayEntity<NotificationGardenEntity> aux = null;
            try {
                //Setting up information
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();

                // The URL is a resource prefix with an id appended. That id is
                // KitchenGardenActivity.idKitchenGarden when the host is that activity and
                // GardenActivity.idGarden otherwise, each read from a static field when the task
                // runs.
                Request request = new Request.Builder()
                        // In a kitchen garden's screen the list is that kitchen garden's tasks.
                        .url(activity instanceof KitchenGardenActivity
                                ? activity.getResources().getString(R.string.notificationKitchenGarden) + KitchenGardenActivity.idKitchenGarden
                                : activity.getResources().getString(R.string.notificationGarden) + GardenActivity.idGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // Blocks the pool thread until a response arrives or a timeout throws IOException.
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        Type type = new TypeToken<ResultWithContentArrayEntity<NotificationGardenEntity>>() {}.getType();
                        // Plain Gson with its default date handling, unlike the custom date
                        // pattern in the indications list.
                        Gson gson = new Gson();

                        aux = gson.fromJson(isr, type);
                    } finally {
                        // Closing the body in finally releases the connection even when parsing
                        // throws.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                // Network failures and timeouts become a null result, which shows the error toast.
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return aux;
        }


        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<NotificationGardenEntity> result) {
            super.onPostExecute(result);

            // The overlay is hidden on every outcome before the result is inspected.
            llTransparence.setVisibility(View.GONE);

            //Verify result
            if (result == null) {
                // Uses the activity captured in the constructor as the toast context.
                Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else {
                // Code 1 only shows a toast, code 0 refills the list in place, and code 2 swaps
                // the list for ivNotTask. Any other code matches no case, so the views stay as
                // onPreExecute left them and the old rows remain.
                switch (result.getCode()) {
                    case 1:
                        Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        // Clearing before adding makes each successful load replace the groups
                        // rather than append to them.
                        notificationGardenEntities.clear();
                        for (NotificationGardenEntity notifications :
                                result.getResult()) {
                            notificationGardenEntities.add(notifications);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        ivNotTask.setVisibility(View.VISIBLE);
                        elvNotification.setVisibility(View.GONE);
                        break;
                }
            }

        }
    }

}
