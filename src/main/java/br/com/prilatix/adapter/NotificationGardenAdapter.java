/*
 * Binds garden notifications to an ExpandableListView: each group row is one task with a check
 * box, and its children are candidate products the user can pick as the one used for that task.
 * Tapping a row that needs a product, or trying to tick it without one, runs
 * AsyncListProductNotification, which fetches products for that notification, stores them on the
 * group and expands it. Picking a child copies its id, name and image onto the group. Ticking a
 * task sends it through AsyncCheckTaskNotification, which reloads the whole list on success or
 * unticks the task on refusal. The three request tasks share the token read at construction, and
 * two of them use the fragment's static llTransparence view as a busy overlay.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.ShoppingMyGardenActivity;
import br.com.prilatix.entity.Garden.NotificationGardenEntity;
import br.com.prilatix.entity.Garden.ProductsEntity;
import br.com.prilatix.entity.Garden.SliderEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.fragment.Garden.NotificationFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NotificationGardenAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    /**
     * Backing list for the groups. It is changed in place (check flags, chosen product) and handed
     * to the fragment's reload task, so the fragment and the adapter work on the same objects.
     */
    private List<NotificationGardenEntity> notificationGardenEntities;
    /**
     * Kept so click handlers and the fetch task can collapse or expand a group directly.
     */
    private ExpandableListView elvNotification;
    /**
     * Shared product list passed in by the caller. Every successful product fetch clears and
     * refills it. It is also assigned to a group as a placeholder while a fetch runs, so that
     * onPostExecute can recognise the placeholder by reference.
     */
    private List<ProductsEntity> productsEntities;

    private SharedPreferences preferences;
    /**
     * Read once here, so a token saved to preferences after construction is not seen until a new
     * adapter is built. It is sent as the Authentication header on each request.
     */
    private String token;

    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    /**
     * Rebuilt each time the help dialog opens and read lazily by viewListener, so the carousel
     * must not ask for pages before the dialog has set it.
     */
    private List<SliderEntity> sliderEntities;


    public NotificationGardenAdapter(Activity activity, List<NotificationGardenEntity> notificationGardenEntities, ExpandableListView elvNotification, List<ProductsEntity> productsEntities) {
        this.activity = activity;
        this.notificationGardenEntities = notificationGardenEntities;
        this.elvNotification = elvNotification;
        this.productsEntities = productsEntities;

        imageLoader = ImageLoader.getInstance();
        // The same placeholder image is shown while loading, on failure and for an empty URI.
        // Results are cached in memory and on disk, so rebinding rows does not refetch images.
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.nao_disponivel)
                .showImageOnFail(R.mipmap.nao_disponivel).showImageForEmptyUri(R.mipmap.nao_disponivel)
                .cacheInMemory(true).cacheOnDisk(true).build();

        preferences = activity.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

    }

    @Override
    public int getGroupCount() {
        return notificationGardenEntities.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose product list is null reports zero children, so it expands empty until a
        // fetch assigns a list.
        return (notificationGardenEntities.get(groupPosition).getProductsEntities() == null) ? 0 : notificationGardenEntities.get(groupPosition).getProductsEntities().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return notificationGardenEntities.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only reached for positions counted by getChildrenCount, so the group's product list is
        // non-null here.
        return notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a child id is unique only within its group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is ignored. Each refresh therefore
        // rebuilds the row and its listeners from the entity state.
        final View containerView = activity.getLayoutInflater().inflate(R.layout.layout_line_notification_garden, null);
        LinearLayout llContainerSelecteddProduct = (LinearLayout) containerView.findViewById(R.id.llContainerSelecteddProduct);
        ImageView ivHelp = (ImageView) containerView.findViewById(R.id.ivHelp);
        View viewOne = containerView.findViewById(R.id.viewOne);
        final CheckBox ckCheckNotification = (CheckBox) containerView.findViewById(R.id.ckCheckNotification);
        TextView tvTitleTask = (TextView) containerView.findViewById(R.id.tvTitleTask);
        TextView tvDescriptionTask = (TextView) containerView.findViewById(R.id.tvDescriptionTask);
        ImageView ivProduct = (ImageView) containerView.findViewById(R.id.ivProduct);
        TextView tvNameProduct = (TextView) containerView.findViewById(R.id.tvNameProduct);
        LinearLayout llContainer = (LinearLayout) containerView.findViewById(R.id.llContainer);

        // The group's productSelected flag is cleared on each bind. Only idProduct, name and image
        // survive a refresh, and the child rows rely on idProduct to re-mark their radio.
        notificationGardenEntities.get(groupPosition).setProductSelected(false);
        tvTitleTask.setText(notificationGardenEntities.get(groupPosition).getTitle());
        // The prompt line is shown only for a task that needs a product (isIndication) and has
        // none chosen yet. With a chosen product, or with no need for one, it is hidden.
        if (notificationGardenEntities.get(groupPosition).getNameProduct() != null) {
            tvDescriptionTask.setVisibility(View.GONE);
        } else if (notificationGardenEntities.get(groupPosition).isIndication()) {
            tvDescriptionTask.setText("Selecionar produto utilizado");
        } else {
            tvDescriptionTask.setVisibility(View.GONE);
        }
        // Checked and selected both mirror isCheck. The listener is attached later, so this
        // initial setChecked does not fire it, and isSelected then keeps the state from before the
        // user's tap.
        ckCheckNotification.setChecked(notificationGardenEntities.get(groupPosition).isCheck());
        ckCheckNotification.setSelected(notificationGardenEntities.get(groupPosition).isCheck());

        // The chosen-product strip appears only once a name is set, which happens when a child
        // radio is picked.
        if (notificationGardenEntities.get(groupPosition).getNameProduct() != null) {
            llContainerSelecteddProduct.setVisibility(View.VISIBLE);
            tvNameProduct.setText(notificationGardenEntities.get(groupPosition).getNameProduct());
            if (notificationGardenEntities.get(groupPosition).getImageProduct() != null && !notificationGardenEntities.get(groupPosition).getImageProduct().isEmpty()) {
                imageLoader.displayImage(notificationGardenEntities.get(groupPosition).getImageProduct(), ivProduct, displayImageOptions);
            }
        }

        // For a task that needs a product, the group first gets the shared productsEntities list
        // as a placeholder, and then the fetch starts. The fetch's onPostExecute clears it again
        // if it is still that same list. Other tasks just collapse.
        llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notificationGardenEntities.get(groupPosition).isIndication()) {
                    notificationGardenEntities.get(groupPosition).setProductsEntities(productsEntities);
                    new AsyncListProductNotification(notificationGardenEntities.get(groupPosition).getIdNotification(), groupPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    elvNotification.collapseGroup(groupPosition);
                    notifyDataSetChanged();
                }
            }
        });

        ckCheckNotification.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isSelected still holds the pre-tap state, so this branch means the user is
                // ticking an unticked task. Example: isCheck is false at bind and the user taps,
                // so isSelected is false and a request is sent (or products are fetched) rather
                // than a local untick.
                if (!ckCheckNotification.isSelected()) {
                    if (notificationGardenEntities.get(groupPosition).isIndication()) {
                        // A task that needs a product cannot be ticked without one. The flag stays
                        // false, the product list is fetched so the user can choose, and the
                        // refresh redraws the box unticked.
                        if (notificationGardenEntities.get(groupPosition).getNameProduct() == null) {
                            Toast.makeText(activity, "Selecione um produto primeiro para concluir a tarefa.", Toast.LENGTH_LONG).show();
                            notificationGardenEntities.get(groupPosition).setCheck(false);
                            new AsyncListProductNotification(notificationGardenEntities.get(groupPosition).getIdNotification(), groupPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            notifyDataSetChanged();
                        } else {
                            // The chosen product id goes to the server, and the flag is set before
                            // the server answers. resetTask in the task clears it again on refusal
                            // or failure.
                            new AsyncCheckTaskNotification(notificationGardenEntities.get(groupPosition).getIdProduct(),
                                    notificationGardenEntities.get(groupPosition).getIdNotification(), ckCheckNotification).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            notificationGardenEntities.get(groupPosition).setCheck(true);
                        }
                    } else {
                        // Tasks that need no product send an empty idIrroba.
                        new AsyncCheckTaskNotification("", notificationGardenEntities.get(groupPosition).getIdNotification(), ckCheckNotification)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        notificationGardenEntities.get(groupPosition).setCheck(true);
                    }
                } else {
                    // Unticking an already ticked task only changes local state; no request is
                    // sent.
                    notificationGardenEntities.get(groupPosition).setCheck(false);
                }

                // The refresh rebuilds the rows, so the box ends up matching the entity's isCheck.
                notifyDataSetChanged();
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help dialog closes on back, on a touch outside it, or through the close
                // icon.
                final Dialog dialog = new Dialog(activity);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.layout_dialog_help_notification);
                dialog.show();

                ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The list is filled before setPageCount and setViewListener, because viewListener
                // reads it for each page.
                sliderEntities = new ArrayList<>();
                sliderEntities.add(new SliderEntity(R.drawable.item01));
                sliderEntities.add(new SliderEntity(R.drawable.item02));
                sliderEntities.add(new SliderEntity(R.drawable.item03));

                CarouselView carouselView = (CarouselView) dialog.findViewById(R.id.carouselView);
                carouselView.setPageCount(sliderEntities.size());
                carouselView.setViewListener(viewListener);
            }
        });

        // Only the first group shows the help icon; that group hides viewOne instead.
        if (groupPosition != 0) {
            ivHelp.setVisibility(View.GONE);
        } else {
            viewOne.setVisibility(View.GONE);
        }

        return containerView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Like group rows, child rows are inflated anew on each call.
        final View cotainerView = activity.getLayoutInflater().inflate(R.layout.layout_line_selected_product, null);
        cotainerView.setOnClickListener(null);
        RadioButton rbSelectProduct = (RadioButton) cotainerView.findViewById(R.id.rbSelectProduct);
        ImageView ivProduct = (ImageView) cotainerView.findViewById(R.id.ivProduct);
        TextView tvNameProduct = (TextView) cotainerView.findViewById(R.id.tvNameProduct);
        TextView tvDescription = (TextView) cotainerView.findViewById(R.id.tvDescription);
        Button btBuyProduct = (Button) cotainerView.findViewById(R.id.btBuyProduct);

        // The radio is marked either by the product's own flag or when the group's stored
        // idProduct equals this product's getIdIrroba. That way a chosen product stays marked
        // after a group rebind resets the group flag.
        if (notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).isProductSelected()) {
            rbSelectProduct.setSelected(true);
            rbSelectProduct.setChecked(true);
        }
        tvDescription.setText(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getDescription());
        tvNameProduct.setText(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getNameProduct());
        if (notificationGardenEntities.get(groupPosition).getIdProduct() != null && notificationGardenEntities.get(groupPosition).getIdProduct().equals(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getIdIrroba())) {
            rbSelectProduct.setChecked(true);
            rbSelectProduct.setSelected(true);
        }
        // The image is loaded only for a non-null, non-empty URL; otherwise the layout's own image
        // stays.
        if (notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getImage() != null && !notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getImage().isEmpty()) {
            imageLoader.displayImage(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getImage(), ivProduct, displayImageOptions);
        }
        // Set after the checked state above, so binding does not fire it.
        rbSelectProduct.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Every product in the group is cleared before this one is flagged, which keeps at
                // most one flagged product per group.
                for (ProductsEntity entity : notificationGardenEntities.get(groupPosition).getProductsEntities()) {
                    entity.setProductSelected(false);
                }
                notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).setProductSelected(true);
                notificationGardenEntities.get(groupPosition).setProductSelected(true);
                // Copying the id, image and name onto the group makes the group row show the
                // chosen product, and it lets the check box send that id.
                notificationGardenEntities.get(groupPosition).setIdProduct(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getIdIrroba());
                notificationGardenEntities.get(groupPosition).setImageProduct(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getImage());
                notificationGardenEntities.get(groupPosition).setNameProduct(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getNameProduct());
                // Collapsing and then refreshing redraws the group with the product strip and
                // without the prompt line.
                elvNotification.collapseGroup(groupPosition);
                notifyDataSetChanged();
            }
        });

        btBuyProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the purchase screen with the product's URL under the link extra.
                Intent intent = new Intent(activity, ShoppingMyGardenActivity.class);
                intent.putExtra("link", notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getUrl());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // The reported position is one-based: the first child, childPosition 0, is sent as
                // "1". The report starts after the screen opens, and its result is not used.
                new AsyncClickProduct(notificationGardenEntities.get(groupPosition).getProductsEntities().get(childPosition).getIdIrroba(), String.valueOf(childPosition + 1))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return cotainerView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds each carousel page from sliderEntities at the given position. With three entries,
     * positions 0 to 2 map to the three drawables in the order they were added.
     */
    ViewListener viewListener = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_view_custom, null);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivDemo);
            ivIcon.setImageResource(sliderEntities.get(position).getImageResource());
            return view;
        }
    };

    /**
     * Fetches the product list for one notification and stores it on the group. It holds a
     * position, not the entity, so it acts on whatever group sits at that position when it
     * finishes.
     */
    class AsyncListProductNotification extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ProductsEntity>> {
        String idNotification;
        int groupPosition;

        public AsyncListProductNotification(String idNotification, int groupPosition) {
            this.idNotification = idNotification;
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the fragment's shared llTransparence overlay; onPostExecute hides it before
            // handling the result.
            NotificationFragment.llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<ProductsEntity> doInBackground(Void... voids) {
            ResultWithContentArrayEntity<ProductsEntity> productsEntity;
            try {
                // Each call builds its own client with 300-second connect, write and read
                // timeouts.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();
                // GET request to the URL from the string resource notificationProduct, with the
                // notification id appended.
                Request request = new Request.Builder()
                        .url(activity.getResources().getString(R.string.notificationProduct) + idNotification)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response == null) {
                    productsEntity = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        // A TypeToken is needed so Gson keeps ProductsEntity as the element type
                        // of the generic result.
                        Type collectionType = new TypeToken<ResultWithContentArrayEntity<ProductsEntity>>() {
                        }.getType();
                        productsEntity = new Gson().fromJson(inputStreamReader, collectionType);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws.
                        response.body().close();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                productsEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                productsEntity = null;
            }
            return productsEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ProductsEntity> productsEntity) {
            super.onPostExecute(productsEntity);
            NotificationFragment.llTransparence.setVisibility(View.GONE);
            // Reference comparison. If the group still holds the shared placeholder set on click,
            // it is reset to null, so a failed fetch leaves the group with no children.
            if (notificationGardenEntities.get(groupPosition).getProductsEntities() == productsEntities) {
                notificationGardenEntities.get(groupPosition).setProductsEntities(null);
                notifyDataSetChanged();
            }

            if (productsEntity == null) {
                Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                // Code 0 is success, 1 is a generic error and 2 is an error with a server message.
                // Any other code does nothing beyond hiding the overlay and the placeholder reset.
                switch (productsEntity.getCode()) {
                    case 0:
                        // The shared list is cleared and refilled with the same entries, while the
                        // group gets the result list itself. Later reference checks against the
                        // placeholder therefore do not match this group's list.
                        productsEntities.clear();
                        notificationGardenEntities.get(groupPosition).setProductsEntities(productsEntity.getResult());
                        for (ProductsEntity entity : productsEntity.getResult()) {
                            productsEntities.add(entity);
                        }
                        notifyDataSetChanged();
                        // Expands with animation after the refresh, so the new children are
                        // counted.
                        elvNotification.expandGroup(groupPosition, true);
                        break;

                    case 1:
                        Toast.makeText(activity, "Ocorreu um erro ao buscar as informações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        Toast.makeText(activity, productsEntity.getMessage(), Toast.LENGTH_LONG).show();
                        break;

                }
            }
        }
    }

    /**
     * Reports a click on a product's buy button together with its one-based position. No overlay
     * is shown, and the parsed response is not used.
     */
    class AsyncClickProduct extends AsyncTask<Void, Void, SimpleResultEntity> {
        String idIrroba;
        String position;

        public AsyncClickProduct(String idIrroba, String position) {
            this.idIrroba = idIrroba;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity simpleResultEntity;
            try {
                // Uses a default client, so default timeouts apply, unlike in the product fetch.
                OkHttpClient okHttpClient = new OkHttpClient();

                // Form fields idIrroba and idPosicao are sent as a POST body to the clickProduct
                // resource URL.
                FormBody formBody = new FormBody.Builder()
                        .add("idIrroba", idIrroba)
                        .add("idPosicao", position)
                        .build();

                Request request = new Request.Builder()
                        .url(activity.getResources().getString(R.string.clickProduct))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response == null) {
                    simpleResultEntity = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        simpleResultEntity = new Gson().fromJson(inputStreamReader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                simpleResultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                simpleResultEntity = null;
            }
            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);
        }
    }

    /**
     * Sends a task completion for one notification, carrying the chosen product id or an empty
     * string. On refusal or failure it unticks the given CheckBox and the matching entities.
     */
    class AsyncCheckTaskNotification extends AsyncTask<Void, Void, SimpleResultEntity> {
        String idIrroba;
        String idNotification;
        CheckBox checkBox;

        public AsyncCheckTaskNotification(String idIrroba, String idNotification, CheckBox checkBox) {
            this.idIrroba = idIrroba;
            this.idNotification = idNotification;
            this.checkBox = checkBox;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationFragment.llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity simpleResultEntity;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();

                // PUT request to the notificationGarden URL plus the notification id, with a body
                // carrying only idIrroba.
                FormBody formBody = new FormBody.Builder()
                        .add("idIrroba", idIrroba)
                        .build();

                Request request = new Request.Builder()
                        .url(activity.getResources().getString(R.string.notificationGarden) + idNotification)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response == null) {
                    simpleResultEntity = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        simpleResultEntity = new Gson().fromJson(inputStreamReader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                simpleResultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                simpleResultEntity = null;
            }
            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);
            NotificationFragment.llTransparence.setVisibility(View.GONE);
            if (simpleResultEntity != null) {
                switch (simpleResultEntity.getCode()) {
                    case 0:
                        Toast.makeText(activity, "Tarefa checada com sucesso!", Toast.LENGTH_LONG).show();
                        // On success the fragment's list task reloads the notifications into the
                        // same list and this adapter, so server state replaces the locally set
                        // flag.
                        new NotificationFragment.AsyncListNotificationGarden(token, activity, NotificationGardenAdapter.this, notificationGardenEntities).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case 2:
                        Toast.makeText(activity, simpleResultEntity.getMessage(), Toast.LENGTH_LONG).show();
                        // The task is unticked again when the change is refused.
                        resetTask();
                        break;
                    // Any code other than 0 or 2 is treated as the service being unavailable.
                    default:
                        Toast.makeText(activity, "Serviço indisponível no momento", Toast.LENGTH_LONG).show();
                        resetTask();
                        break;

                }
            } else {
                // A null result (network or parse failure) is handled like an unknown code.
                Toast.makeText(activity, "Serviço indisponível no momento", Toast.LENGTH_LONG).show();
                resetTask();
            }
        }

        /**
         * The listener is removed first so that setChecked(false) does not re-enter the check-box
         * handler and start another request or toast. Each entity whose id equals idNotification
         * is then cleared, and the list refreshes.
         */
        private void resetTask() {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setSelected(false);
            for (NotificationGardenEntity entity : notificationGardenEntities) {
                if (entity.getIdNotification() != null && entity.getIdNotification().equals(idNotification)) {
                    entity.setCheck(false);
                }
            }
            notifyDataSetChanged();
        }
    }

}
