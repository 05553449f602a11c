/*
 * Edits the title, subtitle and location of an output video, kept in the default SharedPreferences
 * under keys built from its file name. onCreate reads the "output_video_path" extra, builds the
 * three keys from the name and fills the fields from stored values. The save menu item writes the
 * fields that aren't blank and closes the screen. The location field gets suggestions from
 * PlaceAutoCompleteActivity's adapter.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.StringUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class EditAlbumInfoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = "EditAlbumInfoActivity";

    /**
     * Preference keys are built once in onCreate and reused by save, so both read and write the
     * same entries.
     */
    private String keyTitle;

    private String albumTitle;
    private String keySubTitle;
    private String outputFilePath;
    private String keyLocation;

    private EditText editTitle;
    private EditText editSubtitle;
    private AutoCompleteTextView autoCompleteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_edit_album_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        ActionBar ab = getSupportActionBar();
        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
        }

        editTitle = (EditText)findViewById(R.id.editText_title);
        editSubtitle = (EditText)findViewById(R.id.editText_subtitle);

        autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.autoCompleteLocation);
        autoCompleteTextView.setAdapter(new PlaceAutoCompleteActivity.GooglePlacesAutocompleteAdapter(this, android.R.layout.simple_dropdown_item_1line));
        autoCompleteTextView.setOnItemClickListener(this);

        Intent intent = getIntent();

        // Without this extra the keys stay unset and every field starts empty.
        if (intent.hasExtra("output_video_path")){

            outputFilePath = intent.getStringExtra("output_video_path");
            Log.i(TAG, ":onCreate: outputFilePath = " + outputFilePath);

            albumTitle = StringUtils.getFileNameFromPath(outputFilePath);
            Log.i(TAG, ":onCreate: albumTitle = " + albumTitle);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // If the name comes back as "trip", the keys are "trip.title", "trip.subtitle" and
            // "trip.user.location".
            keyTitle  = albumTitle + ".title";
            // The title falls back to the file name when nothing is stored yet; subtitle and
            // location fall back to empty text.
            String title = sharedPref.getString(keyTitle, albumTitle);
            Log.i(TAG, ":onCreate: title = " + title);
            editTitle.setText(title);

            keySubTitle = albumTitle + ".subtitle";
            String subtitle = sharedPref.getString(keySubTitle, "");
            Log.i(TAG, ":onCreate: subtTitle = " + subtitle);
            editSubtitle.setText(subtitle);

            keyLocation = albumTitle + ".user.location";
            String location = sharedPref.getString(keyLocation, "");
            Log.i(TAG, ":onCreate: location = " + location);
            autoCompleteTextView.setText(location);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_edit_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){

            // The Up arrow closes the screen without saving.
            case android.R.id.home :

                finish();
                return true;

            case R.id.action_save :

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();

                String title = editTitle.getText().toString();
                String subtitle = editSubtitle.getText().toString();
                String location = autoCompleteTextView.getText().toString();

                // Blank fields are skipped, so clearing a field leaves its earlier stored value in
                // place.
                if (title.trim().length() > 0){
                    editor.putString(keyTitle, title);
                }

                if (subtitle.trim().length() > 0){

                    editor.putString(keySubTitle, subtitle);
                }

                if (location.trim().length() > 0){

                    editor.putString(keyLocation, location);
                }

                // apply writes the edits to disk in the background, so finishing right after it
                // does not wait for the write.
                editor.apply();
                finish();

            default: break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The chosen suggestion is only logged; the field already shows it, and save reads it from
        // there.
        String str = (String) adapterView.getItemAtPosition(position);
        Log.i(TAG, "::onItemClick: location: " + str);
    }
}
