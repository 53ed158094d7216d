/*
 * Shows the professional's current subscription. On creation it reads the saved user token and, if
 * a connection is available, starts a background request for the last subscription transaction.
 * The JSON reply is parsed into a result wrapper, and its code decides the screen state: code 0
 * fills and reveals the signature card, code 1 shows an error toast, and code 2 swaps the cards
 * area for the no-plan panel. A loading overlay covers the screen while the request runs. Tapping
 * the card opens the signature editor, and the floating button opens the plan list.
 */
package br.com.prilatix.fragment.ProfessionalProfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.EditSignatureActivity;
import br.com.prilatix.activity.PlanListActivity;
import br.com.prilatix.entity.Payment.LastTransactionEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SignatureFragment extends Fragment {

	private LinearLayout llCards;
	private LinearLayout llTransparenceLoad;
	private LinearLayout llNotPlan;
	private TextView tvNameSignature;
	private TextView tvNameSignatureValidity;
	private CardView cardSignature;
	private FloatingActionButton fabAddSignature;

	private SharedPreferences preferences;
	private String token;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signature_professional_profile, null);
		// The token read here is sent as the Authentication header by the background task, so it
		// must be loaded before that task starts below.
		preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
		token = preferences.getString("userToken", null);

		//Inicializar componentes
		llTransparenceLoad = (LinearLayout) view.findViewById(R.id.llTransparenceLoad);
		llCards = (LinearLayout) view.findViewById(R.id.llCards);
		tvNameSignature = (TextView) view.findViewById(R.id.tvNameSignature);
		tvNameSignatureValidity = (TextView) view.findViewById(R.id.tvNameSignatureValidity);
		llNotPlan = (LinearLayout) view.findViewById(R.id.llNotPlan);
		cardSignature = (CardView) view.findViewById(R.id.cardSignature);
		fabAddSignature = (FloatingActionButton) view.findViewById(R.id.fabAddSignature);

		cardSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), EditSignatureActivity.class));
				getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
			}
		});

		fabAddSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PlanListActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
			}
		});

		//Ao carregar o Fragment, faz a requisição da ultima transação de assinatura do profissional
		if (Utilities.verifyConnection(getActivity())) {
			AsyncLastTransaction asyncLastTransaction = new AsyncLastTransaction();
			asyncLastTransaction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		}

		return view;
	}

	//Carrega os dados da Signature
	public void loadInformationLastTransaction(LastTransactionEntity lastTransactionEntity) {
		// The card is revealed only when the transaction has a periodic value; when it is null
		// nothing changes, so the card keeps its layout visibility.
		if (lastTransactionEntity.getPeriodic() != null) { //Tem assinatura
			cardSignature.setVisibility(View.VISIBLE);

			tvNameSignature.setText("Assinatura: " + lastTransactionEntity.getPeriodic());
			// getDateValidity must be non-null here, since it goes straight into format; the
			// pattern pads day and month to two digits.
			tvNameSignatureValidity.setText("Validade: " + new SimpleDateFormat("dd/MM/yyyy").format(lastTransactionEntity.getDateValidity()));
		}
	}

	//Requisição da ultima transação de assinatura do profissional
	class AsyncLastTransaction extends AsyncTask<Void, Void, ResultWithContentEntity<LastTransactionEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the UI thread before the request starts; onPostExecute hides the
			// overlay again on every outcome, including failures.
			llTransparenceLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ResultWithContentEntity<LastTransactionEntity> doInBackground(Void... params) {
			try {
				OkHttpClient client = new OkHttpClient();
				Request request;
				request = new Request.Builder()
						.url(getResources().getString(R.string.lastSignature))
						.addHeader("Content-Type", "application/json")
						.addHeader("Authentication", token).build();

				// execute blocks until the reply arrives, which is allowed because doInBackground
				// runs off the UI thread.
				Response response = client.newCall(request).execute();
				if (response == null)
					return null;
				try {
					InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
					Type collectionType = new TypeToken<ResultWithContentEntity<LastTransactionEntity>>() {
					}.getType();

					GsonBuilder gsonBuilder = new GsonBuilder();
					// Dates in the reply must match this pattern: the date, a literal T, then the
					// time, with no zone part.
					Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
					ResultWithContentEntity<LastTransactionEntity> resultWithContentEntity = gson.fromJson(streamReader, collectionType);
					return resultWithContentEntity;
				} finally {
					// Closing in finally releases the response even when reading or parsing
					// throws.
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
		protected void onPostExecute(ResultWithContentEntity<LastTransactionEntity> lastTransactionEntityResultWithContentEntity) {
			super.onPostExecute(lastTransactionEntityResultWithContentEntity);
			llTransparenceLoad.setVisibility(View.GONE);
			if (lastTransactionEntityResultWithContentEntity == null) {
				// getActivity is checked because the fragment may be detached by the time the task
				// finishes.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
				}
			} else {
				// Codes other than 0, 1 and 2 match no case, so the only visible change is the
				// hidden overlay.
				switch (lastTransactionEntityResultWithContentEntity.getCode()) {
					case 0: //Sucesso
						loadInformationLastTransaction(lastTransactionEntityResultWithContentEntity.getResult());
						break;
					case 1: //Erro ao carregar Informações
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
						}
						break;
					// On code 2 the cards area is hidden and the no-plan panel is shown in its
					// place, leaving the add button as the next step.
					case 2:
						//Tratar a exibição dos dados
						llCards.setVisibility(View.GONE);
						llNotPlan.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
	}
}
