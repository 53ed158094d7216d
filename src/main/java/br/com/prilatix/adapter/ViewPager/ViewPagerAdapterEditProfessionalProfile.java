package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.BasicDataFragment;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.PaymentAddressFragment;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.ServicesFragment;

/**
 * Builds the tabbed pages for editing a professional profile, handing the same
 * ProfessionalProfileByIdEntity to each page. Position 0 is basic data, 1 is services, and any
 * other position is payment and address. Titles and tab count are supplied by the caller and are
 * not checked against each other.
 */
public class ViewPagerAdapterEditProfessionalProfile extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;
    /**
     * The same instance goes to every fragment, so changes one page makes to the entity can be
     * seen by the others.
     */
    private ProfessionalProfileByIdEntity profileByIdEntity;

    /**
     * Titles must have at least mNumbOfTabsumb entries, or getPageTitle throws for the higher
     * positions.
     */
    public ViewPagerAdapterEditProfessionalProfile(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb, ProfessionalProfileByIdEntity profileByIdEntity) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
        this.profileByIdEntity = profileByIdEntity;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // FragmentStatePagerAdapter calls this only when a page needs a new fragment, and each
        // call creates a new instance.
        switch (position){
            case 0: //Dados Básicos
                fragment = new BasicDataFragment(profileByIdEntity);
                break;

            case 1:    //Serviços
                fragment = new ServicesFragment(profileByIdEntity);
                break;

            // Catches position 2 and any higher position, so a tab count above three repeats this
            // page.
            default:    //Forma de Pagamentos, endereço
                fragment = new PaymentAddressFragment(profileByIdEntity);
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
