/*
 * Shows the parties stored under the "parties" database node, newest first, above a publish button
 * gated by an in-app product. The database listener is attached when the view is created and
 * removed when it is destroyed, and each change rebuilds the whole list from the snapshot. The
 * billing processor is created in onCreate and released in onDestroy and sits in a static field so
 * other screens can use it. A completed purchase only shows a toast, and the upload screen opens
 * on a later tap of the button.
 */
package com.lanronor.chuecamobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.LoginActivity;
import com.lanronor.chuecamobile.activity.UploadActivity;
import com.lanronor.chuecamobile.model.firebase.Party;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Parties stored under "parties". Publishing one is a paid product: without the purchase the
 * button only starts the purchase flow. UploadActivity consumes the purchase through bp.
 */
public class PartyListFragment extends Fragment implements BillingProcessor.IBillingHandler {
    /**
     * The in-app product that unlocks publishing; public, so other classes can refer to the same
     * id.
     */
    public static final String PRODUCT_ID = "com.lanronor.chuecamobile.party";
    private static final String MERCHANT_ID = null;
    /**
     * Request code passed when starting UploadActivity.
     */
    private static final int REQUEST_CODE_UPLOAD = 6;
    public static BillingProcessor bp;

    /**
     * Reference to the top-level "parties" node, made when the fragment instance is created.
     */
    private final DatabaseReference partiesRef = FirebaseDatabase.getInstance().getReference("parties");
    private ArrayList<Party> parties = new ArrayList<>();
    private PartyAdapter adapter;

    public static PartyListFragment newInstance() {
        return new PartyListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new processor for each onCreate, with this fragment as handler, so purchase and error
        // callbacks arrive in the methods below.
        bp = new BillingProcessor(getActivity(), LoginActivity.KEY, MERCHANT_ID, this);
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection; bp must not be used again until the next onCreate
        // replaces it.
        bp.release();
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_parties, container, false);
        Button publish = v.findViewById(R.id.frag_parties_publish);
        publish.setText("Publicar fiesta");
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once UploadActivity consumes the purchase, this check fails again and the next
                // tap starts a new purchase.
                if (bp.isPurchased(PRODUCT_ID)) {
                    startActivityForResult(new Intent(getActivity(), UploadActivity.class), REQUEST_CODE_UPLOAD);
                } else {
                    // Starts the store's purchase flow, whose outcome comes back through
                    // onProductPurchased or onBillingError.
                    bp.purchase(getActivity(), PRODUCT_ID);
                }
            }
        });
        RecyclerView list = v.findViewById(R.id.frag_parties_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PartyAdapter();
        list.setAdapter(adapter);
        // Attached only once the adapter exists, because the listener notifies it on its first
        // callback.
        partiesRef.addValueEventListener(partiesListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Removed together with the view so later database changes no longer reach this view's
        // adapter.
        partiesRef.removeEventListener(partiesListener);
        super.onDestroyView();
    }

    private final ValueEventListener partiesListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Cleared and refilled on every change, so the list mirrors the full snapshot and ends
            // empty when the node has no children.
            parties.clear();
            for (DataSnapshot ds : snapshot.getChildren()) {
                // Each child is mapped to Party by the database's object mapping, which matches
                // children to fields by name and needs a no-argument constructor.
                parties.add(ds.getValue(Party.class));
            }
            // Push keys are in time order, so reversing puts the newest party first.
            Collections.reverse(parties);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only confirms the purchase; the user taps publish again to open the upload screen.
        Toast.makeText(getActivity(), R.string.compra_con_exito, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }

    class PartyAdapter extends RecyclerView.Adapter<PartyAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title, locality, date;

            ViewHolder(View v) {
                super(v);
                image = v.findViewById(R.id.frag_party_image);
                title = v.findViewById(R.id.frag_party_title);
                locality = v.findViewById(R.id.frag_party_locality);
                date = v.findViewById(R.id.frag_party_date);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_party_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Party party = parties.get(position);
            holder.title.setText(party.getTitle());
            holder.locality.setText(party.getLocality());
            holder.date.setText(party.getDate());
            // Glide is tied to the fragment's lifecycle, so pending loads stop when the fragment
            // is destroyed.
            Glide.with(PartyListFragment.this).load(party.getImageUrl()).into(holder.image);
        }

        @Override
        public int getItemCount() {
            return parties.size();
        }
    }
}
