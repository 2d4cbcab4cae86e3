/*
 * Shows a password generator screen where checkboxes pick character categories and a seek bar sets
 * the length, then hands the chosen password back to the hosting activity. Settings are read from
 * PassPreferenceFragment when the fragment and its view are created, and written back in onPause,
 * so they carry over between visits. A password is produced once the view exists and again on each
 * Generate press, both through updatePassword, which feeds the current widget state into the
 * static generatePassword. The confirm menu item passes the edit field's text to the PassGenerator
 * host and pops the back stack; the cancel item only pops it.
 */
package com.priralor.android.passwords.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PassGeneratorFragment extends Fragment {

	/**
	 * Host activity, set in onAttach; it receives null on attach and the edited password on
	 * confirm.
	 */
	private PassGenerator callback;

	private CheckBox upperCheckBox;
	private CheckBox lowerCheckBox;
	private CheckBox numericalCheckBox;
	private CheckBox specialCheckBox;

	private TextView lengthLabel;
	private SeekBar lengthSeekBar;
	private EditText passwordEdit;

	private Button generateButton;

	/**
	 * Kept as seek bar progress + 1, so moving the bar never gives a length below 1.
	 */
	private int passwordLength;

	private Random random;

	private List<Integer> characterCodes;

	public PassGeneratorFragment() {
	}

	public static PassGeneratorFragment newInstance() {
		return new PassGeneratorFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.password_generator_title);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement PassGenerator, or this cast throws ClassCastException. The null
		// sent next clears any earlier result until the user confirms.
		callback = (PassGenerator) context;
		callback.setPassword(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Read here, before the view exists, so onCreateView can position the seek bar and label
		// from it.
		passwordLength = PassPreferenceFragment.getPasswordLength(getContext());
		random = new Random();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.generator_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pass_generator, container, false);

		upperCheckBox = view.findViewById(R.id.upper_alphabetic_check_box);
		lowerCheckBox = view.findViewById(R.id.lower_alphabetic_check_box);
		numericalCheckBox = view.findViewById(R.id.numerical_check_box);
		specialCheckBox = view.findViewById(R.id.special_check_box);


		lengthLabel = view.findViewById(R.id.length_label);
		lengthSeekBar = view.findViewById(R.id.length_seek_bar);
		passwordEdit = view.findViewById(R.id.password_edit);

		generateButton = view.findViewById(R.id.generate_btn);

		upperCheckBox.setChecked(PassPreferenceFragment.getUpperAlphabetic(getContext()));
		lowerCheckBox.setChecked(PassPreferenceFragment.getLowerAlphabetic(getContext()));
		numericalCheckBox.setChecked(PassPreferenceFragment.getNumerical(getContext()));
		specialCheckBox.setChecked(PassPreferenceFragment.getSpecial(getContext()));

		// Progress starts at 0 while length starts at 1, so a stored length of 12 puts the bar at
		// 11.
		lengthSeekBar.setProgress(passwordLength - 1);
		lengthLabel.setText(String.format(getString(R.string.pass_generator_password_length), passwordLength));

		lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				passwordLength = progress + 1;
				lengthLabel.setText(String.format(getString(R.string.pass_generator_password_length), passwordLength));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		generateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePassword();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The anonymous listeners capture this fragment; clearing them drops those references
		// along with the view.
		lengthSeekBar.setOnSeekBarChangeListener(null);
		generateButton.setOnClickListener(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.yes_btn) {
			// Takes whatever the edit field holds, so text the user typed over the generated
			// password is passed on as is.
			callback.setPassword(passwordEdit.getText().toString());
			getFragmentManager().popBackStack();
			return true;
		}
		if (item.getItemId() == R.id.no_btn) {
			getFragmentManager().popBackStack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves every choice so onCreate and onCreateView restore it next time.
		super.onPause();
		PassPreferenceFragment.setUpperAlphabetic(getContext(), upperCheckBox.isChecked());
		PassPreferenceFragment.setLowerAlphabetic(getContext(), lowerCheckBox.isChecked());
		PassPreferenceFragment.setNumerical(getContext(), numericalCheckBox.isChecked());
		PassPreferenceFragment.setSpecial(getContext(), specialCheckBox.isChecked());

		PassPreferenceFragment.setPasswordLength(getContext(), passwordLength);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView has bound every widget that updatePassword reads.
		updatePassword();
	}

	/**
	 * 32 codes for the special category; each is equally likely, since the index comes from
	 * nextInt over the array length.
	 */
	private static final int[] specialCharCodes = {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46,
			47, 58, 59, 60, 61, 62, 63, 64, 91, 92, 93, 94, 95, 96, 123, 124, 125, 126};

	private void updatePassword() {
		String password = generatePassword(upperCheckBox.isChecked(), lowerCheckBox.isChecked(),
				numericalCheckBox.isChecked(), specialCheckBox.isChecked(), passwordLength);
		passwordEdit.setText(password);
	}

	public static String generatePassword(boolean upperChecked, boolean lowerChecked, boolean numericalChecked,
										  boolean specialChecked, int passwordLength) {
		// Each call uses its own SecureRandom, which also drives the final shuffle.
		Random random = new SecureRandom();

		int length = passwordLength;

		List<Integer> characterCodes = new ArrayList<>(20);

		int categoriesAmount = 0;
		if (upperChecked)
			categoriesAmount++;
		if (lowerChecked)
			categoriesAmount++;
		if (numericalChecked)
			categoriesAmount++;
		if (specialChecked)
			categoriesAmount++;

		if (categoriesAmount == 0)
			return "";

		// Raises length to the category count so each selected category can get at least one slot.
		length = length > categoriesAmount ? length : categoriesAmount;

		// Split the password into equal pieces, one per selected category, so each category is represented
		int piece = length / categoriesAmount;

		// Piece k goes to the k-th selected category in the order upper, lower, numerical,
		// special, and the flag tests in each branch find that category. With length 10 and upper,
		// lower and numerical checked, piece is 3: indices 0–2 are uppercase A–Z, 3–5 lowercase,
		// 6–8 digits, and index 9 adds nothing because special is off. When special is checked,
		// every trailing index adds a special code, so the loop fills all slots.
		for (int i = 0; i < length; i++) {
			if (i < piece) {
				if (upperChecked)
					characterCodes.add(random.nextInt(26) + 0x41);
				else if (lowerChecked)
					characterCodes.add(random.nextInt(26) + 0x61);
				else if (numericalChecked)
					characterCodes.add(random.nextInt(10) + 0x30);
				else if (specialChecked)
					characterCodes.add(specialCharCodes[random.nextInt(specialCharCodes.length)]);
			} else if (i < piece * 2) {
				if (lowerChecked && upperChecked)
					characterCodes.add(random.nextInt(26) + 0x61);
				else if (numericalChecked && (upperChecked || lowerChecked))
					characterCodes.add(random.nextInt(10) + 0x30);
				else if (specialChecked)
					characterCodes.add(specialCharCodes[random.nextInt(specialCharCodes.length)]);

			} else if (i < piece * 3) {
				if (numericalChecked && upperChecked && lowerChecked)
					characterCodes.add(random.nextInt(10) + 0x30);
				else if (specialChecked)
					characterCodes.add(specialCharCodes[random.nextInt(specialCharCodes.length)]);
			} else {
				if (specialChecked)
					characterCodes.add(specialCharCodes[random.nextInt(specialCharCodes.length)]);
			}
		}

		// Fill the remainder left by the integer division, cycling through the selected categories
		while (characterCodes.size() < length) {
			if (upperChecked && characterCodes.size() < length)
				characterCodes.add(random.nextInt(26) + 0x41);

			if (lowerChecked && characterCodes.size() < length)
				characterCodes.add(random.nextInt(26) + 0x61);

			if (numericalChecked && characterCodes.size() < length)
				characterCodes.add(random.nextInt(10) + 0x30);

			if (specialChecked && characterCodes.size() < length)
				characterCodes.add(specialCharCodes[random.nextInt(specialCharCodes.length)]);
		}

		// Breaks up the per-category blocks built above.
		Collections.shuffle(characterCodes, random);

		StringBuilder password = new StringBuilder();
		// Uses passwordLength, not length. When fewer characters were asked for than categories
		// were selected, only the first passwordLength shuffled codes are kept; for example,
		// length 2 with four categories keeps two of the four.
		for (int i = 0; i < passwordLength; i++) {
			password.append((char) (int) characterCodes.get(i));
		}

		return password.toString();
	}

	/**
	 * Contract the host activity must implement to receive the generated password.
	 */
	public interface PassGenerator {
		void setPassword(String password);
	}
}
