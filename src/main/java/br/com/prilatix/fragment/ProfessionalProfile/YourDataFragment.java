/*
 * Shows the professional's basic profile data and keeps it in step with the server. A background
 * task sends the saved token to the profile endpoint and parses the JSON reply. On code 0 it fills
 * in the name, icon, phone, city list and a grid of service chips, then keeps the parsed profile
 * in a field. That field feeds two actions: the edit button passes it to the edit screen, which is
 * started for a result, and the call label opens the dialer with the stored number. The request
 * starts on creation when a connection is available and again on every resume, so the screen is
 * redrawn after returning from the editor.
 */
package br.com.prilatix.fragment.ProfessionalProfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import br.com.prilatix.activity.EditProfessionalProfileActivity;
import br.com.prilatix.entity.ProfessionalProfile.ChipsEntity;
import br.com.prilatix.entity.ProfessionalProfile.CityEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class YourDataFragment extends Fragment {

	private TextView tvName;
	private TextView tvCities;
	private TextView tvLocation;
	private TextView tvPhoneNumber;
	private GridLayout glService;
	private FloatingActionButton fabEdit;
	private ImageView ivPerson;
	/**
	 * This is null until the first successful load. Until then the call handler returns early and
	 * the edit button passes null as the extra.
	 */
	private ProfessionalProfileByIdEntity profileByIdEntity;
	private TextView tvCall;
	private SharedPreferences preferences;
	private String token;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_your_data_professional_profile, null);
		preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
		token = preferences.getString("userToken", null);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvCities = (TextView) view.findViewById(R.id.tvCities);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
		glService = (GridLayout) view.findViewById(R.id.glService);
		fabEdit = (FloatingActionButton) view.findViewById(R.id.fabEdit);
		ivPerson = (ImageView) view.findViewById(R.id.ivPerson);
		tvCall = (TextView) view.findViewById(R.id.tvCall);

		fabEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EditProfessionalProfileActivity.class);
				intent.putExtra("professionalProfile", profileByIdEntity);
				// The editor is started for a result with this request code. When it closes,
				// onResume reloads the profile from the server.
				startActivityForResult(intent, Constants.REQUEST_DATA_PROFESSIONAL);
				getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
			}
		});

		tvCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Os dados ainda não foram carregados
				if (profileByIdEntity == null)
					return;
				// Only the number part is dialled, without the area code that tvPhoneNumber shows.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + profileByIdEntity.getNumber()));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
			}
		});

		if (Utilities.verifyConnection(getActivity())) {
			AsyncBasicDataProfessionalProfile asyncBasicData = new AsyncBasicDataProfessionalProfile();
			asyncBasicData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the data is fetched again after the editor returns.
		AsyncBasicDataProfessionalProfile asyncBasicData = new AsyncBasicDataProfessionalProfile();
		asyncBasicData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//Coloca as informações nos campos
	private void loadBasicDataProfessionalProfile(ProfessionalProfileByIdEntity professionalProfile) {
		// Physical persons show the first and last name joined by a space; any other profile shows
		// only the name.
		if (professionalProfile.isPhysicalPerson()) {
			tvName.setText(professionalProfile.getName() + " " + professionalProfile.getLastName());
		} else {
			tvName.setText(professionalProfile.getName());
		}

		//Verifica a Imagem que será mostrada com base no tipo de usuário
		if (professionalProfile.isPhysicalPerson() == false) {
			ivPerson.setImageResource(R.drawable.ic_business_green);
		} else {
			ivPerson.setImageResource(R.drawable.ic_person_dark_green);
		}
		// For example, ddd 11 and number 5555 give "(11) 5555".
		tvPhoneNumber.setText(String.valueOf("(" + professionalProfile.getDdd() + ")" + " " + professionalProfile.getNumber()));

		//Formata uma String com a concatenação das cidades e seu respectivos estados
		String cities = "";
		// Each city adds a leading separator. For example, cities A in SP and B in RJ build ", A -
		// SP, B - RJ".
		for (int i = 0; i < professionalProfile.getCityEntities().size(); i++) {
			cities += ", " + ((CityEntity) professionalProfile.getCityEntities().get(i)).getName() + " - " + ((CityEntity) professionalProfile.getCityEntities().get(i)).getUf();
		}

		// replaceFirst takes a regex, but ", " has no special characters, so only the leading
		// separator is removed, giving "A - SP, B - RJ". An empty list stays an empty string.
		cities = cities.replaceFirst(", ", "");
		tvCities.setText(cities);

		// Clearing first stops chips from piling up, because this method runs again on every
		// reload.
		glService.removeAllViews();

		//Preenchendo o GridLayout com os serviços do profissional
		for (int i = 0; i < professionalProfile.getServicesEntitites().size(); i++) {
			// Each service gets its own chip row, inflated without a parent and then added to the
			// grid.
			final View child = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
			//Add ao GridLayout
			glService.addView(child);

			LinearLayout llChip = (LinearLayout) child.findViewById(R.id.llChip);
			TextView tvService = (TextView) child.findViewById(R.id.tvService);
			ImageView ivImageChip = (ImageView) child.findViewById(R.id.ivImageChip);
			TextView tvId = (TextView) child.findViewById(R.id.tvId);

			tvService.setText(((ChipsEntity) professionalProfile.getServicesEntitites().get(i)).getName());

			//Desabilitar o click no Chip dos Seviços
			child.setEnabled(false);
			llChip.setClickable(false);

			//Add Image
			ivImageChip.setImageResource(R.drawable.pa_green);

			//Add Color of Text
			tvService.setTextColor(Color.parseColor("#1B5E20"));
		}
	}

	class AsyncBasicDataProfessionalProfile extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalProfileByIdEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ResultWithContentEntity<ProfessionalProfileByIdEntity> doInBackground(Void... params) {
			try {
				OkHttpClient client = new OkHttpClient();
				Request request;

				request = new Request.Builder()
						.url(getResources().getString(R.string.professionalData))
						.addHeader("Content-Type", "application/json")
						.addHeader("Authentication", token).build();

				Response response = client.newCall(request).execute();
				if (response == null)
					return null;
				try {
					// The body is read with the platform default charset and parsed straight from
					// the stream.
					InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
					Type collectionType = new TypeToken<ResultWithContentEntity<ProfessionalProfileByIdEntity>>() {
					}.getType();

					GsonBuilder gsonBuilder = new GsonBuilder();
					Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
					ResultWithContentEntity<ProfessionalProfileByIdEntity> resultWithContentEntity = gson.fromJson(streamReader, collectionType);
					return resultWithContentEntity;
				} finally {
					// Closing in finally releases the response even when parsing throws.
					response.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ResultWithContentEntity<ProfessionalProfileByIdEntity> professionalProfileByIdEntityResultWithContentEntity) {
			super.onPostExecute(professionalProfileByIdEntityResultWithContentEntity);
			// Returning early when detached keeps the toasts and view updates below from running
			// without an activity.
			if (getActivity() == null) {
				return;
			}
			if (professionalProfileByIdEntityResultWithContentEntity == null) {
				Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
			} else {
				switch (professionalProfileByIdEntityResultWithContentEntity.getCode()) {
					case 0: //Sucesso
						// Only code 0 replaces the stored profile. An error keeps the last loaded
						// one, so the call and edit actions still work.
						loadBasicDataProfessionalProfile(professionalProfileByIdEntityResultWithContentEntity.getResult());
						profileByIdEntity = professionalProfileByIdEntityResultWithContentEntity.getResult();
						break;
					case 1: //Erro ao carregar Informações
						Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
						break;
					case 2:
						// Code 2 shows the server's own message instead of the fixed text.
						Toast.makeText(getActivity(), professionalProfileByIdEntityResultWithContentEntity.getMessage(), Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}
}
