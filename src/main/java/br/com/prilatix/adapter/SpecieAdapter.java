/*
 * Builds one row per species, showing its popular names joined with commas, its scientific name
 * and, when an image URL is present, a picture loaded through Universal Image Loader's shared
 * ImageLoader. Rows are not clickable as list items. Instead, three child views handle taps: the
 * picture opens the species image viewer, the edit icon starts the edit screen through the
 * fragment so the result returns there, and the row body opens the species details with its
 * popular names.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.EditSpecieActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie.SpecieEntity;
import br.com.prilatix.util.Constants;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

public class SpecieAdapter extends BaseAdapter{

	private Activity act;
    private ImageLoader imageLoader;
	private List<SpecieEntity> specieEntities;
	private Fragment fragment;

	public SpecieAdapter(Activity act, List<SpecieEntity> specieEntities, Fragment fragment) {
		super();
		this.act = act;
		this.specieEntities = specieEntities;
		this.fragment = fragment;
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return specieEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return specieEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView=act.getLayoutInflater().inflate(R.layout.layout_adapter_specie, null);

		ImageView cimSpecie = (ImageView)rowView.findViewById(R.id.cimSpecie);
		TextView tvPopularName = (TextView)rowView.findViewById(R.id.tvPopularName);
		TextView tvScientificName = (TextView)rowView.findViewById(R.id.tvScientificName);
		ImageView ivEdit = (ImageView)rowView.findViewById(R.id.ivEdit);
		LinearLayout llSpecie = (LinearLayout)rowView.findViewById(R.id.llSpecie);

		// Each name is prefixed with ", ", and replaceFirst then strips the leading one. Names A
		// and B build ", A, B", which becomes "A, B". No names gives an empty string. replaceFirst
		// takes a regex, but ", " holds no special characters.
		String popularName = "";

		for (PopularNameEntity popularNameEntity : specieEntities.get(position).getPopularName()) {
			popularName = popularName+ ", " +popularNameEntity.getName();
		}

		popularName = popularName.replaceFirst(", ", "");

		tvPopularName.setText(popularName);

		tvScientificName.setText(specieEntities.get(position).getScientificName());

		// The image is loaded only for a non-null, non-empty URL. Otherwise cimSpecie is left as
		// inflated.
		if ((specieEntities.get(position).getImage() != null) && (!specieEntities.get(position).getImage().isEmpty())) {
			imageLoader.displayImage(specieEntities.get(position).getImage(), cimSpecie);
		}

		cimSpecie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same null-or-empty test as the row decides this: either case shows a toast,
				// and otherwise the species id is passed under idSpecie.
				if (specieEntities.get(position).getImage() != null) {
					if (!specieEntities.get(position).getImage().isEmpty()) {
						Intent i = new Intent(act, VisibilityImagesSpeciesActivity.class);
						i.putExtra("idSpecie", specieEntities.get(position).getId());
						act.startActivity(i);
						act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
					} else {
						Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
				}
			}
		});

		ivEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nameSpecie = "";

				// The first popular name is sent as NOMEESPECIE, or the literal not_name when the
				// list is empty.
				if (specieEntities.get(position).getPopularName().size() != 0) {
					nameSpecie = specieEntities.get(position).getPopularName().get(0).getName();
				} else {
					nameSpecie = "not_name";
				}

				Intent intent = new Intent(act, EditSpecieActivity.class);
				// The edit screen receives getIdSpecieGarden, while the image and details screens
				// receive getId.
				intent.putExtra("IDESPECIE", specieEntities.get(position).getIdSpecieGarden());
				intent.putExtra("NOMEESPECIE", nameSpecie);
				// Started through the fragment, so the result arrives in the fragment's
				// onActivityResult with REQUEST_CODE_EDIT_SPECIE. The transition is still set on
				// the activity.
				fragment.startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_SPECIE);
				act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
			}
		});

		llSpecie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, DetailsSpecieActivity.class);
				intent.putExtra("CODIGO", specieEntities.get(position).getId());
				// The popular-name list goes in as a Serializable extra. Its runtime list type and
				// its elements must be serializable for the extra to be written when the Intent is
				// sent.
				intent.putExtra("POPULARNAME", (Serializable) specieEntities.get(position).getPopularName());
				act.startActivity(intent);
				act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
			}
		});

		return rowView;
	}
}
