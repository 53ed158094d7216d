/*
 * A dashboard for a professional user, made of three tabs (requests, contacts, finished), a
 * balance label and a button that opens the add-credit screen. Two AsyncTasks call the server with
 * OkHttp, sending the stored user token in an Authentication header, and parse the replies with
 * Gson. One task shows the balance; the other updates the static isCity flag. The static pager
 * lets other classes switch tabs through isContacts and isFinalized, so those calls only work
 * after onCreateView has run at least once.
 */
package br.com.prilatix.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.AddCreditActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterProfessional;
import br.com.prilatix.entity.ProfessionalProfile.IsCityProfessionalEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.helper.SlidingTabLayout;
import br.com.prilatix.helper.SlidingTabLayoutGarden;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IamProfessionalFragment extends Fragment {

    private CharSequence Titles[] = {"Solicitações", "Contatos", "Finalizados"};
    /**
     * Must equal the three titles above, because the adapter gets both values.
     */
    int Numboftabs = 3;
    private SlidingTabLayoutGarden tabs;
    /**
     * Static and reassigned on each onCreateView, so the static tab helpers act on the pager of
     * the most recently created view.
     */
    public static ViewPager pager;
    private ViewPagerAdapterProfessional adapter;
    private ImageView ivAddCredit;
    private TextView tvBalance;
    private Tracker tracker;
    private SharedPreferences preferences;
    private String token;
    /**
     * Stays true until a reply with code 0 replaces it. Failed or error replies leave the previous
     * value in place.
     */
    public static boolean isCity = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iam_professional, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // Null when no token is stored under this key. The value is captured once here and reused
        // by both tasks.
        token = preferences.getString("userToken", null);


        adapter = new ViewPagerAdapterProfessional(getChildFragmentManager(), Titles, Numboftabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tracker = Utilities.getTrackerGA(getActivity(), "PERFIL PROFISSIONAL");
        tabs = (SlidingTabLayoutGarden) view.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_color);
            }
        });
        tabs.setViewPager(pager);

        ivAddCredit = (ImageView) view.findViewById(R.id.ivAddCredit);
        tvBalance = (TextView) view.findViewById(R.id.tvBalance);

        ivAddCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA PERFIL PROFISSIONAL")
                        .setAction("ABRIR")
                        .setLabel("ABRIR TELA ADICIONAR CREDITO")
                        .setValue(1)
                        .build());
                Intent intent = new Intent(getActivity(), AddCreditActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // Both requests run in parallel on the thread pool rather than queuing on AsyncTask's
        // default serial executor. Without a connection only a toast is shown.
        if (Utilities.verifyConnection(getActivity())) {
            new AsyncGetBalance(token, MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncGetLocaleProfessional().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Moves to index 1, the contacts tab, only if it isn't already selected, which avoids a
     * redundant page change.
     */
    public static void isContacts() {
        int position = pager.getCurrentItem();
        if (position != 1) {
            pager.setCurrentItem(1);
        }
    }

    /**
     * Moves to index 2, the finished tab, in the same way.
     */
    public static void isFinalized() {
        int position = pager.getCurrentItem();
        if (position != 2) {
            pager.setCurrentItem(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the balance again each time the fragment resumes, for example after returning
        // from AddCreditActivity. On first display both onCreateView and onResume run, so two
        // balance requests are sent. This path doesn't check for a connection.
        new AsyncGetBalance(token, MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps its own token and professional id so that the retry actions can start an identical new
     * task.
     */
    class AsyncGetBalance extends AsyncTask<Void, Void, ResultStringEntity> {
        String idProfessional, token;

        public AsyncGetBalance(String token, String idProfessional) {
            this.token = token;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {
            ResultStringEntity resultStringEntity = null;
            InputStreamReader in;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The URL is the string resource followed by the id and "/saldo". For example, a
                // resource value B and id 42 give B42/saldo. getResources() is called on the
                // worker thread, so the fragment must still be attached.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBalance) + idProfessional + "/saldo")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response != null) {
                    // The body is streamed directly into Gson. The finally block closes it even
                    // when parsing throws, and any exception leaves the result null.
                    try {
                        in = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        resultStringEntity = gson.fromJson(in, ResultStringEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultStringEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            // A null result means the request or parsing failed. The snackbar's action starts a
            // fresh task with the same token and id.
            if (result == null) {
                Snackbar snackbar = Snackbar.make(tvBalance, "Ocorreu um erro trazer seu saldo", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                snackbar.show();
            } else {
                // Code 0 shows the value prefixed with "R$ ", and code 1 offers a retry like the
                // null case. Any other code changes nothing on screen.
                switch (result.getCode()) {
                    case 0:
                        tvBalance.setText("R$ " + result.getValue());
                        break;
                    case 1:
                        Snackbar snackbar = Snackbar.make(tvBalance, "Ocorreu um erro ao trazer seu saldo.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                        snackbar.show();
                        break;
                }
            }
        }
    }

    /**
     * Sends no id in the URL; the server is given only the outer token header. The parsed result
     * updates only the static isCity flag.
     */
    class AsyncGetLocaleProfessional extends AsyncTask<Void, Void, IsCityProfessionalEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected IsCityProfessionalEntity doInBackground(Void... params) {
            IsCityProfessionalEntity isCityProfessionalEntity = null;
            InputStreamReader in;

            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.isCity))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response != null) {
                    try {
                        in = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        isCityProfessionalEntity = gson.fromJson(in, IsCityProfessionalEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isCityProfessionalEntity;
        }

        @Override
        protected void onPostExecute(IsCityProfessionalEntity result) {
            super.onPostExecute(result);

            // Only a successful code 0 reply overwrites the flag.
            if (result != null && result.getCode() == 0) {
                isCity = result.isCity();
            }
        }
    }
}
