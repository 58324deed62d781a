/*
 * Shows the preference screen inside the activity layout and starts MainActivity from the connect
 * button, and MainActivity reads the values these preferences store.
 */
package com.tencent.tcr.tcrardemo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.tencent.tcr.tcrardemo.databinding.SettingsActivityBinding;

/**
 * The launch page: the preferences that MainActivity reads, and the button that opens it.
 */
public class SettingsActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SettingsActivityBinding binding = SettingsActivityBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    // After recreation the fragment manager restores the fragment itself, so adding it only on a
    // fresh start keeps a single copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
    }
    // Each tap starts a new MainActivity.
    binding.connectToCloudxrButton.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Loads the preference tree from root_preferences, starting at rootKey when one is given.
      setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
  }
}
