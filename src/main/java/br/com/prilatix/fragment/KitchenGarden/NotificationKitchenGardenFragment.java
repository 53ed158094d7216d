package br.com.prilatix.fragment.KitchenGarden;

import android.app.Activity;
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
import br.com.prilatix.activity.KitchenGardenActivity;
import br.com.prilatix.adapter.NotificationGardenAdapter;
import br.com.prilatix.entity.Garden.NotificationGardenEntity;
import br.com.prilatix.entity.Garden.ProductsEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.fragment.Garden.NotificationFragment;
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

/**
 * The kitchen garden's "Notificações" tab: the tasks of the kitchen garden in
 * KitchenGardenActivity.idKitchenGarden, shown as the garden's notifications are (same layout and
 * NotificationGardenAdapter, whose product list, buy button and task check are keyed by the
 * notification id). Loaded once when the view is created.
 */
public class NotificationKitchenGardenFragment extends Fragment {

    private SharedPreferences preferences;
    private String token;

    private List<NotificationGardenEntity> notificationGardenEntities;
    private List<ProductsEntity> productsEntities;
    private NotificationGardenAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications, null);

        // NotificationGardenAdapter shows its loading overlay through NotificationFragment's
        // static views, so they are pointed at this tab's views.
        NotificationFragment.elvNotification = (ExpandableListView) view.findViewById(R.id.elvNotification);
        NotificationFragment.llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        NotificationFragment.ivNotTask = (ImageView) view.findViewById(R.id.ivNotTask);
        final ExpandableListView elvNotification = NotificationFragment.elvNotification;

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", 0);
        token = preferences.getString("userToken", null);

        notificationGardenEntities = new ArrayList<>();
        productsEntities = new ArrayList<>();
        adapter = new NotificationGardenAdapter(getActivity(), notificationGardenEntities, elvNotification, productsEntities);
        elvNotification.setAdapter(adapter);

        elvNotification.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int j = 0; j < adapter.getGroupCount(); j++) {
                    if (j != groupPosition) {
                        List<ProductsEntity> p = ((NotificationGardenEntity) adapter.getGroup(j)).getProductsEntities();
                        if (p != null && !p.isEmpty()) {
                            elvNotification.collapseGroup(j);
                        }
                    }
                }
            }
        });

        if (Utilities.verifyConnection(getActivity())) {
            new AsyncListNotificationKitchenGarden(token, getActivity(), adapter, notificationGardenEntities).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /*
     * AsyncTask to list the notifications of the kitchen garden
     */
    public static class AsyncListNotificationKitchenGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<NotificationGardenEntity>> {

        String token;
        Activity activity;
        NotificationGardenAdapter adapter;
        List<NotificationGardenEntity> notificationGardenEntities;

        public AsyncListNotificationKitchenGarden(String token, Activity activity, NotificationGardenAdapter adapter,
                                                  List<NotificationGardenEntity> notificationGardenEntities) {
            this.token = token;
            this.activity = activity;
            this.adapter = adapter;
            this.notificationGardenEntities = notificationGardenEntities;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationFragment.llTransparence.setVisibility(View.VISIBLE);
            NotificationFragment.elvNotification.setVisibility(View.VISIBLE);
            NotificationFragment.ivNotTask.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<NotificationGardenEntity> doInBackground(Void... temp) {
            ResultWithContentArrayEntity<NotificationGardenEntity> aux;
            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(activity.getResources().getString(R.string.notificationKitchenGarden) + KitchenGardenActivity.idKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    Type type = new TypeToken<ResultWithContentArrayEntity<NotificationGardenEntity>>() {}.getType();
                    aux = new Gson().fromJson(isr, type);
                }
            } catch (IOException e) {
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

            NotificationFragment.llTransparence.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 1:
                        Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        notificationGardenEntities.clear();
                        for (NotificationGardenEntity notifications : result.getResult()) {
                            notificationGardenEntities.add(notifications);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        NotificationFragment.ivNotTask.setVisibility(View.VISIBLE);
                        NotificationFragment.elvNotification.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
