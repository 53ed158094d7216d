/*
 * Shows the details of one contact request, fetched from a server by the id passed in the
 * "contact" intent extra, and lets the user rate the professional through a dialog. onCreate reads
 * the saved token and starts AsyncContactById. That task's onPostExecute hands the parsed entity
 * to loadContactDetailed, which fills the views and stores the entity that the call button needs.
 * The floating button opens sendDialogFeedback, whose star and switch listeners write the
 * activity's flags. Its confirm button turns those flags into a rating and starts
 * AsyncSendFeedbackService, which sends a form by PUT and, on success, closes this screen and
 * opens DetailsFinalizedServiceActivity. Both tasks read token and idContact, which are set in
 * onCreate before either task can start.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailsContactsActivity extends AppCompatActivity {

	private SharedPreferences preferences;
	private TextView tvTypeProfessional;
	private TextView tvTypeService;
	private TextView tvLocation;
	private TextView tvPhoneNumber;
	private TextView tvDescription;
	private LinearLayout llTransparenceLoad;
	private TextView tvName;
	private FloatingActionButton fabSend;
	/**
	 * Session token sent in the "Authentication" header of both requests; it is null when the
	 * preferences hold no "userToken".
	 */
	private String token;
	/**
	 * Id from the "contact" extra, appended to both request URLs and passed on as the "finalized"
	 * extra after a successful send.
	 */
	private String idContact;
	private Button btCall;
	private TextView tvService;
	/**
	 * Stays null until a load returns code 0, so the call button must check it before dialing.
	 */
	private ProfessionalRequestByIdEntity professionalRequest;
	private TextView tvLocaleService;
	private TextView tvSizeGarden;
	private TextView tvGardenMaintenance;
	private Tracker tracker;
	/**
	 * The rating and "service realized" flags live on the activity, not the dialog, so they
	 * outlive a dismissed dialog. The cancel button and the switch clear the star flags, and each
	 * new dialog starts with them cleared and isRealizedService at true, as its switch does.
	 */
	private boolean isCheckedOne = false, isCheckedTwo = false, isCheckedThree = false, isCheckedFour = false, isCheckedFive = false, isRealizedService = true;
	/**
	 * Holds the most recent feedback dialog; each call to sendDialogFeedback replaces it, and the
	 * listeners and the send task use whichever dialog it holds when they run.
	 */
	private Dialog dialog;
	private LinearLayout llDescription;
	private LinearLayout llMaintenance;
	private TextView tvNumberContacts;

	/**
	 * Wraps the base context before the activity attaches to it, so that text and font lookups go
	 * through Calligraphy's wrapper.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_details_contacts);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
		// The default is null, and a null token still reaches the request code; there, the catch
		// blocks turn any failure in building or running the request into a null result.
		token = preferences.getString("userToken", null);
		idContact = getIntent().getStringExtra("contact");

		// The tracker is built once here and reports a screen view each time onStart runs.
		tracker = Utilities.getTrackerGA(getApplicationContext(), "PERFIL PROFISSIONAL");

		tvTypeProfessional = (TextView) findViewById(R.id.tvTypeProfessional);
		tvTypeService = (TextView) findViewById(R.id.tvTypeService);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
		tvName = (TextView) findViewById(R.id.tvName);
		fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
		btCall = (Button) findViewById(R.id.btCall);
		tvService = (TextView) findViewById(R.id.tvService);
		llDescription = (LinearLayout) findViewById(R.id.llDescription);
		tvLocaleService = (TextView) findViewById(R.id.tvLocaleService);
		tvSizeGarden = (TextView) findViewById(R.id.tvSizeGarden);
		tvGardenMaintenance = (TextView) findViewById(R.id.tvGardenManutenence);
		tvNumberContacts = (TextView) findViewById(R.id.tvNumberContacts);
		llMaintenance = (LinearLayout) findViewById(R.id.llMaintenance);

		// The load starts only when Utilities.verifyConnection reports a connection; otherwise a
		// toast is shown, the views keep their layout defaults, and professionalRequest stays
		// null.
		if (Utilities.verifyConnection(getApplicationContext())) {
			new AsyncContactById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		}

		// The dialog can be opened before the details have loaded, because rating needs only
		// idContact and token.
		fabSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDialogFeedback();
			}
		});

		btCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping before a successful load does nothing instead of building a dial intent
				// from a null entity.
				if (professionalRequest == null) {
					return;
				}
				// The area code and number are joined with no separator, for example "11" and
				// "5551234" give "tel:115551234"; ACTION_DIAL only opens the dialer and does not
				// place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + professionalRequest.getDdd() + professionalRequest.getNumber()));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs on the main thread from AsyncContactById.onPostExecute when the server code is 0. It
	 * stores the entity first, so the call button works even if filling a later view fails.
	 */
	public void loadContactDetailed(ProfessionalRequestByIdEntity professionalRequestEntity) {
		this.professionalRequest = professionalRequestEntity;
		tvTypeProfessional.setText(professionalRequestEntity.getTypeProfessional());
		tvTypeService.setText(professionalRequestEntity.getTypeService());
		// City and state are joined with a slash, for example "Campinas/SP".
		tvLocation.setText(professionalRequestEntity.getCity() + "/" + professionalRequestEntity.getUf());
		// Produces text such as "Telefone: (11) 5551234" from the same two fields that the dial
		// URI uses.
		tvPhoneNumber.setText("Telefone: (" + professionalRequestEntity.getDdd() + ") " + professionalRequestEntity.getNumber());
		btCall.setText("Ligar para " + professionalRequestEntity.getName() + " ");
		tvName.setText(professionalRequestEntity.getName());
		tvService.setText(professionalRequestEntity.getTypeService());
		// The contact count is numeric, so it is converted to a String; passing an int to setText
		// would be read as a resource id.
		tvNumberContacts.setText(String.valueOf(professionalRequestEntity.getQtdContacts()));
		tvLocaleService.setText(professionalRequestEntity.getServiceLocale());
		tvSizeGarden.setText(professionalRequestEntity.getGardenSize());

		// A null or empty description hides the whole section; nothing in this class shows it
		// again.
		if (professionalRequestEntity.getDescription() != null && !professionalRequestEntity.getDescription().isEmpty()) {
			tvDescription.setText(professionalRequestEntity.getDescription());
		} else {
			llDescription.setVisibility(View.GONE);
		}

		// Only null hides the maintenance section; an empty string keeps it visible with blank
		// text.
		if (professionalRequestEntity.getRequereMaintenance() != null) {
			tvGardenMaintenance.setText(professionalRequestEntity.getRequereMaintenance());
		} else {
			llMaintenance.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Every menu item, including the toolbar's up arrow, leads to the same exit as the back key,
	 * and returning true marks the selection as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		backScreen();
		return true;
	}

	/**
	 * Builds a new rating dialog on each call. Because the dialog can't be cancelled by back or by
	 * an outside touch, only the cancel text or a finished send closes it.
	 */
	public void sendDialogFeedback() {
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_dialog_finalized_request);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		final TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
		Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);
		final ImageView starOne = (ImageView) dialog.findViewById(R.id.starOne);
		final ImageView starTwo = (ImageView) dialog.findViewById(R.id.starTwo);
		final ImageView starThree = (ImageView) dialog.findViewById(R.id.starThree);
		final ImageView starFour = (ImageView) dialog.findViewById(R.id.starFour);
		final ImageView starFive = (ImageView) dialog.findViewById(R.id.starFive);
		SwitchCompat swServiceFinish = (SwitchCompat) dialog.findViewById(R.id.swServiceFinish);
		final LinearLayout llTransparence = (LinearLayout) dialog.findViewById(R.id.llTransparence);
		final TextView tvYesNoRealized = (TextView) dialog.findViewById(R.id.tvYesNoRealized);
		final EditText etDescriptionNotRealized = (EditText) dialog.findViewById(R.id.etDescriptionNotRealized);
		final EditText etDescriptionYesRealized = (EditText) dialog.findViewById(R.id.etDescriptionYesRealized);

		// Resets the shared flags so that the new dialog starts with no stars and in "service
		// realized" mode, whatever the previous dialog left behind.
		etDescriptionYesRealized.setVisibility(View.VISIBLE);
		isRealizedService = true;
		isCheckedOne = false;
		isCheckedTwo = false;
		isCheckedThree = false;
		isCheckedFour = false;
		isCheckedFive = false;

		// Both branches clear every star, so a rating is never carried across a change of the
		// switch. The branches differ only in the label, in which description field is visible and
		// in isRealizedService.
		swServiceFinish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					tvYesNoRealized.setText("Não realizou o serviço");
					etDescriptionYesRealized.setVisibility(View.GONE);
					etDescriptionNotRealized.setVisibility(View.VISIBLE);
					isRealizedService = false;

					starOne.setImageResource(R.drawable.ic_star_border_green);
					starTwo.setImageResource(R.drawable.ic_star_border_green);
					starThree.setImageResource(R.drawable.ic_star_border_green);
					starFive.setImageResource(R.drawable.ic_star_border_green);
					starFour.setImageResource(R.drawable.ic_star_border_green);
					isCheckedTwo = false;
					isCheckedThree = false;
					isCheckedOne = false;
					isCheckedFour = false;
					isCheckedFive = false;
				} else {
					tvYesNoRealized.setText("Realizou o serviço");
					etDescriptionYesRealized.setVisibility(View.VISIBLE);
					etDescriptionNotRealized.setVisibility(View.GONE);
					isRealizedService = true;

					starOne.setImageResource(R.drawable.ic_star_border_green);
					starTwo.setImageResource(R.drawable.ic_star_border_green);
					starThree.setImageResource(R.drawable.ic_star_border_green);
					starFive.setImageResource(R.drawable.ic_star_border_green);
					starFour.setImageResource(R.drawable.ic_star_border_green);
					isCheckedTwo = false;
					isCheckedThree = false;
					isCheckedOne = false;
					isCheckedFour = false;
					isCheckedFive = false;
				}
			}
		});

		// A first tap selects this star. A tap while it is selected clears stars two to five but
		// keeps one, so star one can be cleared only by the switch or by cancel.
		starOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedOne) {
					starOne.setImageResource(R.drawable.ic_star_green);
					isCheckedOne = true;
				} else {
					starTwo.setImageResource(R.drawable.ic_star_border_green);
					starThree.setImageResource(R.drawable.ic_star_border_green);
					starFive.setImageResource(R.drawable.ic_star_border_green);
					starFour.setImageResource(R.drawable.ic_star_border_green);
					isCheckedTwo = false;
					isCheckedThree = false;
					isCheckedFour = false;
					isCheckedFive = false;
				}
			}
		});

		// Each star N works the same way: when unselected it fills stars one to N, and when
		// already selected it clears the stars above N. For example, tapping four and then two
		// leaves stars one and two.
		starTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedTwo) {
					starTwo.setImageResource(R.drawable.ic_star_green);
					starOne.setImageResource(R.drawable.ic_star_green);
					isCheckedTwo = true;
					isCheckedOne = true;
				} else {
					starThree.setImageResource(R.drawable.ic_star_border_green);
					starFive.setImageResource(R.drawable.ic_star_border_green);
					starFour.setImageResource(R.drawable.ic_star_border_green);
					isCheckedThree = false;
					isCheckedFour = false;
					isCheckedFive = false;
				}
			}
		});

		// The selected stars always form a run from star one upward, because every fill covers the
		// stars below and every clear covers the stars above; this is what lets confirm read the
		// rating from the highest flag.
		starThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedThree) {
					starThree.setImageResource(R.drawable.ic_star_green);
					starTwo.setImageResource(R.drawable.ic_star_green);
					starOne.setImageResource(R.drawable.ic_star_green);
					isCheckedTwo = true;
					isCheckedOne = true;
					isCheckedThree = true;
				} else {
					starFive.setImageResource(R.drawable.ic_star_border_green);
					starFour.setImageResource(R.drawable.ic_star_border_green);
					isCheckedFour = false;
					isCheckedFive = false;
				}
			}
		});

		// The fill branch does not touch star five, which can be selected only while four is
		// selected when four is tapped again; the else branch then clears it.
		starFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedFour) {
					starThree.setImageResource(R.drawable.ic_star_green);
					starTwo.setImageResource(R.drawable.ic_star_green);
					starOne.setImageResource(R.drawable.ic_star_green);
					starFour.setImageResource(R.drawable.ic_star_green);
					isCheckedTwo = true;
					isCheckedOne = true;
					isCheckedThree = true;
					isCheckedFour = true;
				} else {
					starFive.setImageResource(R.drawable.ic_star_border_green);
					isCheckedFive = false;
				}
			}
		});

		// This listener has no else branch, so tapping star five while it is selected changes
		// nothing.
		starFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedFive) {
					starThree.setImageResource(R.drawable.ic_star_green);
					starTwo.setImageResource(R.drawable.ic_star_green);
					starOne.setImageResource(R.drawable.ic_star_green);
					starFour.setImageResource(R.drawable.ic_star_green);
					starFive.setImageResource(R.drawable.ic_star_green);
					isCheckedTwo = true;
					isCheckedOne = true;
					isCheckedThree = true;
					isCheckedFour = true;
					isCheckedFive = true;
				}
			}
		});

		// At least star one must be selected; because the selection is a run from star one, this
		// is the same as a rating of at least one.
		btConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isCheckedOne) {
					Toast.makeText(getApplicationContext(), "Você deve selecionar no mínimo uma estrela para concluir o serviço!", Toast.LENGTH_LONG).show();
				} else {
					int value;
					String description;

					// The rating is the highest star that is selected
					if (isCheckedFive) {
						value = 5;
					} else if (isCheckedFour) {
						value = 4;
					} else if (isCheckedThree) {
						value = 3;
					} else if (isCheckedTwo) {
						value = 2;
					} else {
						value = 1;
					}

					// The text comes from whichever field the switch made visible. An empty field
					// sends an empty description, which nothing here rejects.
					if (isRealizedService) {
						description = etDescriptionYesRealized.getText().toString();
					} else {
						description = etDescriptionNotRealized.getText().toString();
					}

					if (Utilities.verifyConnection(getApplicationContext())) {
						// The task receives copies of the rating, the text and the realized flag,
						// so later taps in the dialog can't change what is sent.
						new AsyncSendFeedbackService(value, description, dialog, llTransparence, isRealizedService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Clears only the stars; isRealizedService is left as it is, and the next call to
		// sendDialogFeedback resets it.
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCheckedOne = false;
				isCheckedTwo = false;
				isCheckedThree = false;
				isCheckedFour = false;
				isCheckedFive = false;
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		backScreen();
	}

	/**
	 * Shared by the back key and the toolbar: finish, then override the transition so that the
	 * exit uses the app's animations, then call IamProfessionalFragment.isContacts.
	 */
	private void backScreen() {
		finish();
		overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
		IamProfessionalFragment.isContacts();
	}

	/**
	 * Loads the contact by GET while a full-screen overlay covers the views; doInBackground runs
	 * off the main thread, and onPreExecute and onPostExecute run on it.
	 */
	class AsyncContactById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalRequestByIdEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			llTransparenceLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ResultWithContentEntity<ProfessionalRequestByIdEntity> doInBackground(Void... params) {
			ResultWithContentEntity<ProfessionalRequestByIdEntity> resultWithContent = null;
			try {
				Response response = null;
				OkHttpClient okHttpClient = new OkHttpClient();

				// The URL is the string resource with idContact appended directly, so an id of
				// "42" is added right after the resource text with no separator.
				Request request = new Request.Builder()
						.url(getResources().getString(R.string.contactProfessional) + idContact)
						.addHeader("Content-Type", "application/json")
						.addHeader("Authentication", token)
						.build();

				response = okHttpClient.newCall(request).execute();

				if (response == null) {
					return null;
				} else {
					try {
						InputStreamReader reader = new InputStreamReader(response.body().byteStream());

						// The anonymous TypeToken subclass keeps the generic argument, so Gson
						// builds a ProfessionalRequestByIdEntity for the result field instead of a
						// map.
						Type collectionType = new TypeToken<ResultWithContentEntity<ProfessionalRequestByIdEntity>>() {
						}.getType();
						// Date fields in the JSON are parsed with this pattern, for example
						// "2020-01-31T14:05:00", with no time zone part.
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
						resultWithContent = gson.fromJson(reader, collectionType);

						return resultWithContent;
					} finally {
						// Closes the body even when parsing throws, so the connection is released
						// on every path after a response arrives.
						response.body().close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ResultWithContentEntity<ProfessionalRequestByIdEntity> professionalRequestEntities) {
			super.onPostExecute(professionalRequestEntities);
			llTransparenceLoad.setVisibility(View.GONE);

			// Code 0 shows the details, 1 shows a generic message, and 2 shows the server's own
			// message; any other code hides the overlay and shows nothing.
			if (professionalRequestEntities == null) {
				Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
			} else {
				switch (professionalRequestEntities.getCode()) {
					case 0:
						loadContactDetailed(professionalRequestEntities.getResult());
						break;
					case 1:
						Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), professionalRequestEntities.getMessage(), Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}

	/**
	 * Sends the rating for idContact. It takes the dialog and its overlay through the constructor,
	 * so it acts on the dialog that started it even if the field is replaced later.
	 */
	class AsyncSendFeedbackService extends AsyncTask<Void, Void, SimpleResultEntity> {

		Integer value;
		String description;
		Dialog dialog;
		LinearLayout linearLayout;
		boolean isRealized;

		public AsyncSendFeedbackService(Integer value, String description, Dialog dialog, LinearLayout linearLayout, boolean isRealized) {
			this.value = value;
			this.description = description;
			this.dialog = dialog;
			this.linearLayout = linearLayout;
			this.isRealized = isRealized;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			linearLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected SimpleResultEntity doInBackground(Void... params) {
			try {
				OkHttpClient okHttpClient = new OkHttpClient();

				// Form fields, for example feedback "Bom serviço", realizouServico "true",
				// notaProfissional "4"; the flag and the rating are sent as their string forms.
				FormBody body = new FormBody.Builder()
						.add("feedback", description)
						.add("realizouServico", String.valueOf(isRealized))
						.add("notaProfissional", String.valueOf(value))
						.build();

				// PUT to the newProfessional resource with idContact appended, carrying the same
				// token header as the load.
				Request request = new Request.Builder()
						.url(getResources().getString(R.string.newProfessional) + idContact)
						.addHeader("Content-Type", "application/json")
						.addHeader("Authentication", token)
						.put(body)
						.build();

				Response response = okHttpClient.newCall(request).execute();

				if (response == null) {
					return null;
				} else {
					try {
						InputStreamReader reader = new InputStreamReader(response.body().byteStream());
						// No date format is set here, unlike the load task, because only the code
						// and the message of SimpleResultEntity are read.
						Gson gson = new Gson();
						SimpleResultEntity resultEntity = gson.fromJson(reader, SimpleResultEntity.class);
						return resultEntity;
					} finally {
						response.body().close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(SimpleResultEntity resultEntity) {
			super.onPostExecute(resultEntity);
			// The overlay is hidden and the dialog dismissed before the result is checked, so
			// after a failure the user must reopen the dialog, which starts again with no stars
			// selected.
			linearLayout.setVisibility(View.GONE);
			dialog.dismiss();

			if (resultEntity == null) {
				Toast.makeText(getApplicationContext(), "Não foi possível finalizar seu serviço. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
			} else {
				switch (resultEntity.getCode()) {
					// On success this screen is finished first, and
					// DetailsFinalizedServiceActivity is then opened with the same id under the
					// "finalized" extra.
					case 0:
						Toast.makeText(getApplicationContext(), "Serviço finalizado com sucesso!", Toast.LENGTH_LONG).show();
						finish();
						overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

						Intent intent = new Intent(DetailsContactsActivity.this, DetailsFinalizedServiceActivity.class);
						intent.putExtra("finalized", idContact);
						startActivity(intent);
						break;
					case 1:
						Toast.makeText(getApplicationContext(), "Não foi possível concluir seu serviço. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
						break;
					// Code 2 shows the server's message as it is; any code other than 0, 1 or 2
					// closes the dialog without a toast.
					case 2:
						Toast.makeText(getApplicationContext(), resultEntity.getMessage(), Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}
}
