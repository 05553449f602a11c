/*
 * Hosts a CoverSelectionFragment for choosing between two cover options built in code. On Next it
 * opens CheckoutActivity with action ACTION_ADD_ITEM and the project id it was launched with. The
 * option list, the current selection and the Next button are held here and exposed through public
 * accessors, so other code can read or replace them.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.fragment.CoverSelectionFragment;
import ai.ixritra.aibooks.checkout.item.Cover;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class CoverUpgradeActivity extends AppCompatActivity {

    private List<Cover> covers = new ArrayList<>();
    private Button btnNext;
    private Cover selectedCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cover_upgrade);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CoverUpgradeActivity.this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");

                if (getIntent() != null) {
                    // The project id is passed through unchanged; -1 is sent when the launching
                    // intent does not carry it.
                    intent.putExtra("project.id", getIntent().getLongExtra("project.id", -1));
                }

                startActivity(intent);
            }
        });

        // Options are rebuilt on every creation, including after a configuration change; prices
        // are set as display strings, not amounts.
        Cover cover1 = new Cover();
        cover1.setName("Soft Cover");
        cover1.setPrice("$ 0.00");
        cover1.setRecommended(false);
        cover1.setCoverResourceId(R.drawable.ic_soft_cover);
        cover1.setDescription("This is a soft cover similar to your magazines.");

        Cover cover2 = new Cover();
        cover2.setName("Hard Cover");
        cover2.setPrice("$ 10.00");
        cover2.setRecommended(true);
        cover2.setCoverResourceId(R.drawable.ic_hard_cover);
        cover2.setDescription("Enclose your photos in a hard cover like a classic book.");

        covers.add(cover1);
        covers.add(cover2);

        // Soft cover is the default, and this runs on every creation, so a recreated activity
        // starts with soft cover selected again.
        selectedCover = cover1;

        // After recreation the fragment manager restores the existing fragment, so adding another
        // one here would stack a second copy.
        if (savedInstanceState == null) {
            CoverSelectionFragment fragment = new CoverSelectionFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, fragment);

            fragmentTransaction.commit();
        }
    }

    public Button getBtnNext() {
        return btnNext;
    }

    public Cover getSelectedCover() {
        return selectedCover;
    }

    public void setSelectedCover(Cover selectedCover) {
        this.selectedCover = selectedCover;
    }

    public List<Cover> getCovers() {
        return covers;
    }

    public void setCovers(List<Cover> covers) {
        this.covers = covers;
    }

}
