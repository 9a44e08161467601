package com.obrolio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.services.KioskService;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.StringEncoder;

import java.util.HashSet;
import java.util.Locale;

/**
 * The settings screen (res/xml/preferences.xml). A changed preference is applied here and its
 * binding key recorded in PreferencesActivity.changedPreferences, which LayoutActivity applies
 * when the settings close: 401 redraws the texts (language), 402 restarts the app (develop mode,
 * kiosk mode, servers), 403 draws a new mock location. The NFC login tag is read in a dialog; the
 * export entries let the user pick the target file (request codes 9, 12, 13, 14).
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = PreferencesFragment.class.getName();

    static final int REDRAW = 401;
    static final int RESTART = 402;
    static final int MOCK_LOCATION = 403;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        ListPreference language = findPreference("PREF_KEY_LOCALE");
        StringResources.Language[] languages = StringResources.Language.values();
        String[] names = new String[languages.length];
        String[] codes = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            codes[i] = languages[i].getCode();
            names[i] = languages[i].name().charAt(0) + languages[i].name().substring(1).toLowerCase(Locale.ROOT);
        }
        language.setEntries(names);
        language.setEntryValues(codes);
        language.setValue(ObrolioLauncherApplication.getLocaleCode());

        findPreference("nfcLoginTag").setOnPreferenceClickListener(preference -> {
            showNfcTagDialog();
            return true;
        });
        findPreference("exportDatabase").setOnPreferenceClickListener(preference -> export(9, "application/octet-stream", "obrolio.db"));
        findPreference("exportDatabaseText").setOnPreferenceClickListener(preference -> export(12, "text/plain", "obrolio_database.txt"));
        findPreference("exportDatabaseBackup").setOnPreferenceClickListener(preference -> export(13, "application/octet-stream", "obrolio_backup.db"));
        findPreference("exportCache").setOnPreferenceClickListener(preference -> export(14, "application/zip", "obrolio_cache.zip"));
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.log(Logger.LogGroup.ACTIVITY, TAG, "preference changed: " + key);
        switch (key) {
            case "PREF_KEY_LOCALE":
                ObrolioLauncherApplication.setLocale(sharedPreferences.getString(key, StringResources.LocaleManager.getDefaultLocaleCode()));
                recordChange(REDRAW);
                break;
            case KioskService.PREF_KEY_KIOSK_MODE:
                if (KioskService.shouldStart(requireContext())) {
                    ObrolioLauncherApplication.getInstance().startKioskService();
                } else {
                    ObrolioLauncherApplication.getInstance().stopKioskService();
                }
                recordChange(RESTART);
                break;
            case "PREF_KEY_DEVELOP_MODE":
            case "PREF_KEY_SSO_SERVER":
            case "PREF_KEY_API_SERVER":
            case "PREF_KEY_GEO_SERVER":
                recordChange(RESTART);
                break;
            case "PREF_KEY_GPS_MOCK":
                recordChange(MOCK_LOCATION);
                break;
        }
    }

    private static void recordChange(int binding) {
        if (PreferencesActivity.Companion.getChangedPreferences() == null) {
            PreferencesActivity.Companion.setChangedPreferences(new HashSet<Integer>());
        }
        PreferencesActivity.Companion.getChangedPreferences().add(binding);
    }

    /**
     * Asks for the file to write; PreferencesActivity writes it when the picker returns.
     */
    private boolean export(int requestCode, String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, fileName);
        requireActivity().startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * A tag held to the device fills the field (PreferencesActivity's NFC listener); OK stores it
     * as the NFC login.
     */
    private void showNfcTagDialog() {
        final PreferencesActivity activity = (PreferencesActivity) requireActivity();
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("NFC");
        input.setText(StringEncoder.decode(Preferences.getString("PREF_KEY_LOGIN_NFC", "")));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(findPreference("nfcLoginTag").getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String tagId = input.getText().toString().trim();
                    Preferences.putString("PREF_KEY_LOGIN_NFC", tagId.isEmpty() ? "" : StringEncoder.encode(tagId));
                    Logger.log(Logger.LogGroup.ACTIVITY, TAG, "NFC login tag " + (tagId.isEmpty() ? "removed" : "stored: " + StringEncoder.mask(tagId)));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener((DialogInterface d) -> {
            if (activity.getNfcManager() != null) activity.getNfcManager().stopService();
            activity.setConfirmInput(null);
            activity.setDialog(null);
        });
        activity.setDialog(dialog);
        activity.setConfirmInput(input);
        dialog.show();
        activity.startNfcListening();
    }
}
