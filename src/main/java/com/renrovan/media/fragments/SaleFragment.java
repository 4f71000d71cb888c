/*
 * Shows whether the full version is owned, read from a stored flag that counts as not owned until
 * written, and offers a buy button that starts a store purchase of one product id. The flag is
 * read once, when the view is built, so the status text and button state show it as of that
 * moment. The purchase listener here only shows a toast.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.stub.billing.Billing;

/**
 * The full version for sale: whether it is owned (SettingsManager's is_owned) and a buy button
 * that asks the store.
 */
public class SaleFragment extends BaseFragment {

    /**
     * The one product id this screen buys; the result listener ignores the productId it receives.
     */
    private static final String PRODUCT_FULL_VERSION = "full_version";

    public static SaleFragment newInstance() {
        return new SaleFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_SALE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale, container, false);
        // A flag never written reads as not owned, so a fresh install shows the buy button
        // enabled.
        boolean owned = SettingsManager.isValue(getActivity(), SettingsManager.TAG_OWNED, false);
        ((TextView) view.findViewById(R.id.saleStatus)).setText(owned ? R.string.sale_owned : R.string.sale_not_owned);
        // An owned copy disables the button, so no second purchase can start from this screen.
        view.findViewById(R.id.btnBuy).setEnabled(!owned);
        view.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Billing object is built on each tap, tied to the current activity.
                new Billing(getActivity()).purchase(PRODUCT_FULL_VERSION, new Billing.OnPurchaseListener() {
                    @Override
                    public void onPurchaseResult(String productId, boolean paid) {
                        // The result can arrive after the user has left; getActivity is null once
                        // the fragment is detached, so the toast is shown only while it is added.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), paid ? R.string.sale_paid : R.string.sale_not_paid,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        return view;
    }
}
