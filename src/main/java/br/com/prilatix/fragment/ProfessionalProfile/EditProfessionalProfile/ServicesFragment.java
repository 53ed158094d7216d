/*
 * Lets a professional edit the service types, professions and services on their profile. On
 * creation it loads the current choices from the web service and renders each one as a tappable
 * chip in one of four grids. Every tap flips the selected flag on the matching entity in the
 * fragment's lists, so those lists hold what will be saved. Tapping a profession posts the ids of
 * the selected professions and replaces the recommended and other service grids with the reply;
 * replies from earlier taps are discarded. The send button gathers the selected ids into one
 * payload, refuses it when any of the three groups is empty, and sends it with PUT; on success it
 * finishes the host activity with a result code.
 */
package br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalProfile.ChipsEntity;
import br.com.prilatix.entity.ProfessionalProfile.ChipsServicesEntity;
import br.com.prilatix.entity.ProfessionalProfile.ListIdProfissionEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfissionsByIdEntity;
import br.com.prilatix.entity.ProfessionalProfile.ResultServicesByUserEntity;
import br.com.prilatix.entity.ProfessionalProfile.ServicesByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lint's check against non-default constructors is silenced here, because this fragment also has
 * a constructor that takes the profile entity.
 */
@SuppressLint("ValidFragment")
public class ServicesFragment extends Fragment {

    /**
     * Each header is made visible only when its grid receives at least one chip.
     */
    private TextView tvTypeService, tvProfission, tvRecommendedService, tvOthersServices;
    /**
     * Grids that get one inflated chip view per entity. Chips are appended, so a grid must be
     * cleared before it is refilled.
     */
    private GridLayout glTypeServices, glProfission, glRecommendedService, glOthersServices;
    /**
     * Service groups, each with a recommended and an other sublist. The profession-driven refresh
     * replaces this list, and loadServicesForEdit reads the selected ids from it.
     */
    private List<ChipsServicesEntity> listsServices;
    /**
     * Service types and professions, filled from the first list response. They start empty, so a
     * submit before that response arrives yields no payload.
     */
    private List<ChipsEntity> typeAtendimento;
    private List<ChipsEntity> professessions;
    private SharedPreferences preferences;
    /**
     * Read from preferences each time the view is created and sent as the Authentication header on
     * all three requests. It is null when the key is missing.
     */
    private String token;
    private ProfessionalProfileByIdEntity profileByIdEntity;
    private FloatingActionButton fabSend;
    /**
     * The profession refresh started most recently. Its onPostExecute compares itself with this
     * field and drops replies that arrive after a newer tap.
     */
    private AsyncServices currentServicesTask;

    /**
     * The platform recreates fragments through this no-argument constructor, and on that path
     * profileByIdEntity stays null.
     */
    public ServicesFragment() {
    }

    public ServicesFragment(ProfessionalProfileByIdEntity profileByIdEntity) {
        this.profileByIdEntity = profileByIdEntity;
    }

    /**
     * é chamada sempre que exibimos o fragmento.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating without a parent ignores the root's layout parameters from the XML. The
        // fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_services_edit_profile, null);
        // The token is read before any request starts, because the background tasks read the
        // field.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        tvTypeService = (TextView) view.findViewById(R.id.tvTypeService);
        glTypeServices = (GridLayout) view.findViewById(R.id.glTypeServices);
        tvProfission = (TextView) view.findViewById(R.id.tvProfission);
        glProfission = (GridLayout) view.findViewById(R.id.glProfission);
        tvRecommendedService = (TextView) view.findViewById(R.id.tvRecommendedService);
        glRecommendedService = (GridLayout) view.findViewById(R.id.glRecommendedService);
        tvOthersServices = (TextView) view.findViewById(R.id.tvOthersServices);
        glOthersServices = (GridLayout) view.findViewById(R.id.glOthersServices);
        fabSend = (FloatingActionButton) view.findViewById(R.id.fabSend);

        // Empty lists keep loadServicesForEdit from failing if the button is tapped before the
        // load finishes. In that case it returns null and the error toast is shown.
        listsServices = new ArrayList<>();
        typeAtendimento = new ArrayList<>();
        professessions = new ArrayList<>();

        // Without a connection nothing is loaded, and the grids and headers stay empty.
        if (Utilities.verifyConnection(getActivity())) {
            new AsyncListServices().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // loadServicesForEdit returns null unless at least one type, one profession and
                // one service are selected. It is evaluated again to build the payload, so the
                // payload reflects the selections at the moment of the tap.
                if (loadServicesForEdit() != null) {

                    if (Utilities.verifyConnection(getActivity())) {
                        new AsyncEditServices(loadServicesForEdit()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Ocorreu um erro ao tentar editar os serviços. Verifique os dados e tente novamente!", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Método que configura a view de acordo como o resultado da lista
     */
    private void getServices(ResultServicesByUserEntity servicesByUserEntity) {

        // Keeps references to the response lists themselves, so the chip listeners below and
        // loadServicesForEdit read and write the same entity objects.
        listsServices = servicesByUserEntity.getServices();
        professessions = servicesByUserEntity.getProfissions();
        typeAtendimento = servicesByUserEntity.getTypesService();

        // One chip per service type. The header is shown from inside the loop, so it stays hidden
        // when the list is empty.
        for (int i = 0; i < typeAtendimento.size(); i++) {
            View chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
            glTypeServices.addView(chips);
            tvTypeService.setVisibility(View.VISIBLE);

            LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
            TextView tvService = (TextView) chips.findViewById(R.id.tvService);
            ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
            TextView tvId = (TextView) chips.findViewById(R.id.tvId);

            tvService.setText(typeAtendimento.get(i).getName());
            tvId.setText(typeAtendimento.get(i).getId());

            // verifica se o servico é selecionado
            if (typeAtendimento.get(i).isSelected()) {
                // Only the selected state is styled here. Unselected chips keep the layout's
                // default look until they are toggled.
                tvService.setTextColor(Color.parseColor("#1B5E20"));
                ivImageChip.setImageResource(R.drawable.pa_green);
            }

            // The index is copied to a final local so the listener can capture it. The entity is
            // looked up by this index on each tap, so the list must not be reordered after the
            // chips are built.
            final int finalI = i;
            llChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the chip's styling and the entity's flag together; the flag is what
                    // loadServicesForEdit reads.
                    if (typeAtendimento.get(finalI).isSelected()) {
                        tvService.setTextColor(Color.parseColor("#404040"));
                        ivImageChip.setImageResource(R.drawable.pa_gray);
                        typeAtendimento.get(finalI).setSelected(false);
                    } else {
                        tvService.setTextColor(Color.parseColor("#1B5E20"));
                        ivImageChip.setImageResource(R.drawable.pa_green);
                        typeAtendimento.get(finalI).setSelected(true);
                    }
                }
            });
        }

        // Profession chips work like type chips, but every toggle also refreshes the service grids
        // for the new set of professions.
        for (int i = 0; i < professessions.size(); i++) {

            View chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
            glProfission.addView(chips);
            tvProfission.setVisibility(View.VISIBLE);

            LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
            TextView tvService = (TextView) chips.findViewById(R.id.tvService);
            ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
            TextView tvId = (TextView) chips.findViewById(R.id.tvId);

            tvService.setText(professessions.get(i).getName());
            tvId.setText(professessions.get(i).getId());

            if (professessions.get(i).isSelected()) {
                tvService.setTextColor(Color.parseColor("#1B5E20"));
                ivImageChip.setImageResource(R.drawable.pa_green);
            }

            final int finalI = i;
            llChip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (professessions.get(finalI).isSelected()) {
                        tvService.setTextColor(Color.parseColor("#404040"));
                        ivImageChip.setImageResource(R.drawable.pa_gray);
                        professessions.get(finalI).setSelected(false);
                    } else {
                        tvService.setTextColor(Color.parseColor("#1B5E20"));
                        ivImageChip.setImageResource(R.drawable.pa_green);
                        professessions.get(finalI).setSelected(true);
                    }

                    /* Verifica as profissões marcadas e busca no web service os serviços correspondentes */
                    ListIdProfissionEntity listProfission = new ListIdProfissionEntity();
                    // Collects the ids of every profession selected at this moment, in list order,
                    // not only the one tapped. Example: with A selected and B tapped on, the
                    // request carries A and B. Tapping A off afterwards sends only B. Turning the
                    // last one off sends an empty list.
                    List<ProfissionsByIdEntity> byId = new ArrayList<>();

                    for (ChipsEntity list : professessions) {
                        if (list.isSelected()) {
                            ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                            profissionId.setId(list.getId());
                            byId.add(profissionId);
                        }
                    }

                    listProfission.setListIdProfissionEntities(byId);

                    // Every tap starts its own request on the thread pool. Only the response of
                    // the latest request is applied, so it decides which recommended and other
                    // services are shown.
                    currentServicesTask = new AsyncServices(listProfission);
                    currentServicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

            });

        }

        // Initial render of recommended services. Each service group adds its recommended sublist
        // to the same grid, so chips appear group after group.
        for (int i = 0; i < listsServices.size(); i++) {
            // aqui é setado a lisa Recomended Service
            for (int j = 0; j < listsServices.get(i).getRecomendedService().size(); j++) {
                View chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glRecommendedService.addView(chips);
                tvRecommendedService.setVisibility(View.VISIBLE);

                LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
                TextView tvService = (TextView) chips.findViewById(R.id.tvService);
                ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
                TextView tvId = (TextView) chips.findViewById(R.id.tvId);

                tvService.setText(listsServices.get(i).getRecomendedService().get(j).getName());
                tvId.setText(listsServices.get(i).getRecomendedService().get(j).getId());

                if (listsServices.get(i).getRecomendedService().get(j).isSelected() == true) {
                    tvService.setTextColor(Color.parseColor("#1B5E20"));
                    ivImageChip.setImageResource(R.drawable.pa_green);
                }

                // Both indexes are captured because the entity sits two levels deep. After a
                // refresh replaces listsServices, these chips have already been removed from the
                // grid.
                final int finalI = i;
                final int finalJ = j;
                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listsServices.get(finalI).getRecomendedService().get(finalJ).isSelected() == true) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            listsServices.get(finalI).getRecomendedService().get(finalJ).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            listsServices.get(finalI).getRecomendedService().get(finalJ).setSelected(true);
                        }
                    }
                });


            }
        }

        // Same pattern as the recommended loop, this time for the other-services sublists, which
        // go into the second grid.
        for (int i = 0; i < listsServices.size(); i++) {
            for (int j = 0; j < listsServices.get(i).getOthersServices().size(); j++) {
                View chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glOthersServices.addView(chips);
                tvOthersServices.setVisibility(View.VISIBLE);

                LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
                TextView tvService = (TextView) chips.findViewById(R.id.tvService);
                ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
                TextView tvId = (TextView) chips.findViewById(R.id.tvId);

                tvService.setText(listsServices.get(i).getOthersServices().get(j).getName());
                tvId.setText(listsServices.get(i).getOthersServices().get(j).getId());

                // Colocar o texto e a caixa de marcação em verde
                if (listsServices.get(i).getOthersServices().get(j).isSelected() == true) {
                    tvService.setTextColor(Color.parseColor("#1B5E20"));
                    ivImageChip.setImageResource(R.drawable.pa_green);
                }

                final int finalI = i;
                final int finalJ = j;
                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listsServices.get(finalI).getOthersServices().get(finalJ).isSelected() == true) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            listsServices.get(finalI).getOthersServices().get(finalJ).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            listsServices.get(finalI).getOthersServices().get(finalJ).setSelected(true);
                        }
                    }
                });

            }
        }
    }

    /**
     * Método que configura a view de acordo como o resultado da lista
     */
    public void getServicesRecommendedOthers(final List<ChipsServicesEntity> chipsEntities) {

        // Redraws only the recommended and other grids from a refresh reply. It appends chips, so
        // the caller clears both grids first. Both headers are hidden here and shown again only if
        // some group has a non-empty sublist.
        tvRecommendedService.setVisibility(View.GONE);
        tvOthersServices.setVisibility(View.GONE);
        // Example: with two groups whose recommended sublists hold 0 and 3 entries, the
        // recommended header becomes visible and 3 chips are added.
        for (int j = 0; j < chipsEntities.size(); j++) {
            // verifica se o array de retorno tem tamanho de 0
            if (!chipsEntities.get(j).getRecomendedService().isEmpty()) {
                tvRecommendedService.setVisibility(View.VISIBLE);
            }
            if (!chipsEntities.get(j).getOthersServices().isEmpty()) {
                tvOthersServices.setVisibility(View.VISIBLE);
            }
            // The listeners toggle entities inside chipsEntities, the reply list. The caller then
            // stores that same list in listsServices, so these toggles are what
            // loadServicesForEdit sees.
            for (int i = 0; i < chipsEntities.get(j).getRecomendedService().size(); i++) {
                View chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glRecommendedService.addView(chips);

                LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
                TextView tvService = (TextView) chips.findViewById(R.id.tvService);
                ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
                TextView tvId = (TextView) chips.findViewById(R.id.tvId);

                tvService.setText(chipsEntities.get(j).getRecomendedService().get(i).getName());
                tvId.setText(chipsEntities.get(j).getRecomendedService().get(i).getId());

                if (chipsEntities.get(j).getRecomendedService().get(i).isSelected() == true) {
                    tvService.setTextColor(Color.parseColor("#1B5E20"));
                    ivImageChip.setImageResource(R.drawable.pa_green);
                }

                final int finalI = i;
                final int finalJ = j;
                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chipsEntities.get(finalJ).getRecomendedService().get(finalI).isSelected() == true) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            chipsEntities.get(finalJ).getRecomendedService().get(finalI).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            chipsEntities.get(finalJ).getRecomendedService().get(finalI).setSelected(true);
                        }
                    }
                });
            }

            // Same pattern for the other-services sublist of group j, added to the second grid.
            for (int i = 0; i < chipsEntities.get(j).getOthersServices().size(); i++) {

                View _chips = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glOthersServices.addView(_chips);

                LinearLayout llChip = (LinearLayout) _chips.findViewById(R.id.llChip);
                TextView tvService = (TextView) _chips.findViewById(R.id.tvService);
                ImageView ivImageChip = (ImageView) _chips.findViewById(R.id.ivImageChip);
                TextView tvId = (TextView) _chips.findViewById(R.id.tvId);

                tvService.setText(chipsEntities.get(j).getOthersServices().get(i).getName());
                tvId.setText(chipsEntities.get(j).getOthersServices().get(i).getId());

                if (chipsEntities.get(j).getOthersServices().get(i).isSelected() == true) {
                    tvService.setTextColor(Color.parseColor("#1B5E20"));
                    ivImageChip.setImageResource(R.drawable.pa_green);
                }

                final int finalI = i;
                final int finalJ = j;
                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chipsEntities.get(finalJ).getOthersServices().get(finalI).isSelected() == true) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            chipsEntities.get(finalJ).getOthersServices().get(finalI).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            chipsEntities.get(finalJ).getOthersServices().get(finalI).setSelected(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Método responsável por capturar os serviços o profissional
     */
    public ServicesByIdEntity loadServicesForEdit() {

        // All three groups reuse ProfissionsByIdEntity as a plain holder, and only its id is set.
        ServicesByIdEntity professional = new ServicesByIdEntity();

        // Aqui é setado o tipo de atendimento
        List<ProfissionsByIdEntity> byId = new ArrayList<>();
        for (ChipsEntity list : typeAtendimento) {
            if (list.isSelected()) {
                ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                profissionId.setId(list.getId());
                byId.add(profissionId);
            }
        }
        professional.setTypesService(byId);

        // Aqui são setadas as profissões
        List<ProfissionsByIdEntity> idProfessional = new ArrayList<>();
        for (ChipsEntity list : professessions) {
            if (list.isSelected()) {
                ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                profissionId.setId(list.getId());
                idProfessional.add(profissionId);
            }
        }
        professional.setProfissions(idProfessional);

        // Aqui é setado os serviços
        List<ProfissionsByIdEntity> services = new ArrayList<>();

        // For each group, selected other services are added before selected recommended ones. The
        // payload therefore follows group order, then sublist order, and an id selected in both
        // sublists appears twice.
        for (ChipsServicesEntity list : listsServices) {

            // aqui é setado a lisa Others Service
            for (int i = 0; i < list.getOthersServices().size(); i++) {
                if (list.getOthersServices().get(i).isSelected() == true) {
                    ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                    profissionId.setId(list.getOthersServices().get(i).getId());

                    services.add(profissionId);
                }
            }
            // aqui é setado a lisa Recomended Service
            for (int i = 0; i < list.getRecomendedService().size(); i++) {
                if (list.getRecomendedService().get(i).isSelected() == true) {
                    ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                    profissionId.setId(list.getRecomendedService().get(i).getId());
                    services.add(profissionId);
                }
            }
        }
        professional.setServices(services);

        // Any empty group discards the whole payload, and the click handler reports it as an
        // error. Example: two professions and one type selected but no service gives null.
        if (professional.getProfissions().size() == 0 || professional.getServices().size() == 0 || professional.getTypesService().size() == 0) {
            professional = null;
        }
        return professional;
    }

    /**
     * Classe assíncrona qua chama o web services para listar os Services selecionados
     */
    class AsyncListServices extends AsyncTask<Void, Void, ResultServicesByUserEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultServicesByUserEntity doInBackground(Void... params) {
            // The result stays null on any failure, and onPostExecute treats null as a server
            // error.
            ResultServicesByUserEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // Plain GET to the URL stored as a string resource, with the token as a header.
                // getResources throws if the fragment is no longer attached, and the generic catch
                // turns that into a null result.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalService))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    try {
                        // Gson reads straight from the body stream. The finally block closes the
                        // body even if parsing throws.
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        result = gson.fromJson(inputStreamReader, ResultServicesByUserEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultServicesByUserEntity result) {
            super.onPostExecute(result);
            // A detached fragment has no activity, so the reply is dropped and no views are
            // touched.
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), "Erro interno no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                // Code 0 means success and builds all four grids. Code 1 shows an error. Any other
                // code is ignored.
                if (result.getCode() == 0) {
                    getServices(result);
                } else if (result.getCode() == 1) {
                    Toast.makeText(getActivity(), "Ocorreu um erro ao listar os serviços. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Classe que atualiza a lista de chips dos serviços
     */
    class AsyncServices extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ChipsServicesEntity>> {

        /**
         * The selected profession ids, serialised as the request body.
         */
        ListIdProfissionEntity listIdProfissionEntities;

        public AsyncServices(ListIdProfissionEntity listIdProfissionEntities) {
            this.listIdProfissionEntities = listIdProfissionEntities;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<ChipsServicesEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ChipsServicesEntity> result = null;
            RequestBody formBody = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // A null id list posts an empty form body instead of JSON. The caller shown here
                // always passes a list.
                if (listIdProfissionEntities != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(listIdProfissionEntities);
                    formBody = RequestBody.create(Constants.JSON, json);
                } else {
                    formBody = new FormBody.Builder()
                            .build();
                }
                // POST to the profession-services endpoint with the same token header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.chipServicesByProfission))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {

                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        // TypeToken keeps the generic element type that Gson would otherwise lose
                        // to erasure, so the content array parses into ChipsServicesEntity
                        // objects.
                        Type collectionType = new TypeToken<ResultWithContentArrayEntity<ChipsServicesEntity>>() {
                        }.getType();
                        Gson gson = new Gson();
                        result = gson.fromJson(inputStreamReader, collectionType);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ChipsServicesEntity> result) {
            super.onPostExecute(result);
            // Replies from earlier taps are discarded, error toasts included, so only the latest
            // request can change the grids.
            if (this != currentServicesTask || getActivity() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), "Erro interno no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                if (result.getCode() == 0) {

                    // The old chips are removed first because getServicesRecommendedOthers only
                    // appends. The reply list is then both rendered and stored, so chip toggles
                    // and the saved payload act on the same objects. Selections made on the
                    // previous chips are not carried over; only the reply's own selected flags
                    // show.
                    glOthersServices.removeAllViews();
                    glRecommendedService.removeAllViews();
                    listsServices.clear();
                    getServicesRecommendedOthers(result.getResult());
                    listsServices = result.getResult();

                } else if (result.getCode() == 1) {
                    Toast.makeText(getActivity(), "Ocorreu um erro ao listar os tipos de profissionais.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Classe assíncrona qua chama o web services para editar os Services selecionados
     */
    class AsyncEditServices extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * Payload captured at tap time. A retry resends this same object and does not re-read the
         * chips.
         */
        ServicesByIdEntity servicesByIdEntity;
        /**
         * Progress dialog shown for the duration of the request.
         */
        ProgressDialog pd;

        public AsyncEditServices(ServicesByIdEntity servicesByIdEntity) {
            this.servicesByIdEntity = servicesByIdEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user cannot cancel the dialog by back or outside taps, so it stays until
            // onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Gson gson = new Gson();
                // The whole entity, with its three id lists, is serialised and sent with PUT.
                String json = gson.toJson(servicesByIdEntity);
                RequestBody formBody = RequestBody.create(Constants.JSON, json);
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.editProfessionalService))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        gson = new Gson();
                        result = gson.fromJson(inputStreamReader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every branch below runs with it gone.
            Utilities.dismissDialog(pd);
            // Null covers network, parse and other exceptions. The Snackbar offers a retry with
            // the same payload.
            if (result == null) {
                Snackbar.make(glOthersServices, "Ocorreu um erro ao editar os serviços.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncEditServices(servicesByIdEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                switch (result.getCode()) {
                    // Code 0 finishes the activity and returns RESULT_CODE_BACK_LIST to the
                    // activity that started it, with a custom transition.
                    case 0:
                        Toast.makeText(getActivity(), "Serviços editado com sucesso!", Toast.LENGTH_LONG).show();
                        getActivity().setResult(Constants.RESULT_CODE_BACK_LIST);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    // Code 1 offers the same retry as a null result. Code 2 shows the server's own
                    // message. Other codes leave the screen unchanged.
                    case 1:
                        Snackbar.make(glOthersServices, "Ocorreu um erro ao editar os serviços.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncEditServices(servicesByIdEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
