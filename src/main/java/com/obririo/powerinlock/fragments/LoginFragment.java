/*
 * Drives the login screen: it asks for location and storage permissions before revealing the form,
 * validates the typed email and password, then logs in online or, without a network, offline
 * against a stored salted hash. Online login is a chain of web-service callbacks where each
 * success starts the next step: token request, storing the token, expiry and hash, user details,
 * system configuration, and, only when manual device authorization is on, a device check. Shared
 * preferences carry state between runs, such as the last username that prefills the form and
 * anchors the offline check. Error callbacks return early once onDetach has cleared the listener.
 */
package com.obririo.powerinlock.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.SecureSharedPreferences;
import com.obririo.powerinlock.common.Sha256Helper;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.AuthenticationTokenService;
import com.obririo.powerinlock.webservices.DeviceService;
import com.obririo.powerinlock.webservices.SystemConfigurationService;
import com.obririo.powerinlock.webservices.UserService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.AuthenticationTokenRequestDto;
import com.obririo.powerinlock.webservices.models.AuthenticationTokenResponseDto;
import com.obririo.powerinlock.webservices.models.DeviceAuthorizedResponseDto;
import com.obririo.powerinlock.webservices.models.PermissionTypeDto;
import com.obririo.powerinlock.webservices.models.RoleDto;
import com.obririo.powerinlock.webservices.models.SystemConfigurationResponseDto;
import com.obririo.powerinlock.webservices.models.UserDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment
{
	private static final Logger LOG = LoggerFactory.getLogger("LoginFragment");
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult; the two sites
	 * only need to agree on the value.
	 */
	private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

	// UI references.
	private EditText emailTextView;
	private EditText passwordTextView;
	private LinearLayout loginLayout;
	private TextView invalidUsernamePasswordTextView;

	// Utilities
	private SharedPreferences sharedPreferences;
	/**
	 * Opened on the same preference file name as sharedPreferences; it holds the offline-login
	 * hash and the auth token.
	 */
	private SecureSharedPreferences secureSharedPreferences;

	// Services
	private AuthenticationTokenService authTokenService = new AuthenticationTokenService();
	/**
	 * These three services get the token-bearing AuthenticationDetails only in onLoginSuccess, so
	 * the chain calls them after that step.
	 */
	private UserService userService = new UserService();
	private DeviceService deviceService = new DeviceService();
	private SystemConfigurationService systemConfigurationService = new SystemConfigurationService();

	/**
	 * Set in onAttach and cleared in onDetach; asynchronous callbacks test it for null to tell
	 * that the fragment has gone.
	 */
	private OnFragmentInteractionListener listener;

	/**
	 * Implemented by the host activity: onProceedToStartActivity ends a successful login,
	 * onDeviceNeedsAuthorization is used when the server reports this device as not authorized.
	 */
	public interface OnFragmentInteractionListener
	{
		void onProceedToStartActivity();
		void onDeviceNeedsAuthorization();
	}

	public LoginFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Arguments are an empty bundle; the fragment reads nothing from them.
	 */
	public static LoginFragment newInstance()
	{
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both stores are opened here, before onCreateView reads the last username from
		// sharedPreferences.
		sharedPreferences = getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
		secureSharedPreferences = new SecureSharedPreferences(getActivity().getApplicationContext(), "PowerInLockPrefs");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		TextView appVersion = view.findViewById(R.id.frag_login_version);
		// Shows the application version on the login screen.
		appVersion.setText(PowerInLockApplication.getVersion());

		// Set up the login form.
		emailTextView = view.findViewById(R.id.frag_login_email);
		invalidUsernamePasswordTextView = view.findViewById(R.id.frag_login_invalid_username_password);

		Button mEmailSignInButton = view.findViewById(R.id.frag_login_login_button);
		mEmailSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				validateLogin();
			}
		});

		passwordTextView = view.findViewById(R.id.frag_login_password);
		passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// Either the custom login action or IME_NULL (sent for the hardware Enter key)
				// submits the form the same way as the button.
				if (id == R.id.login || id == EditorInfo.IME_NULL)
				{
					validateLogin();
					return true;
				}
				return false;
			}
		});

		// The last username is written by onGetUserDetailsSuccess after an online login; before
		// any such login the field gets the empty default.
		String lastUsername = sharedPreferences.getString("Username", "");
		emailTextView.setText(lastUsername);

		loginLayout = view.findViewById(R.id.frag_login_content_layout);

		// From API 23 permissions are granted at run time, so the form stays hidden until both are
		// held; if a request goes out, the permission result handler reveals it. Below that level
		// permissions come with install, so the form is shown at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkAndRequestPermissions())
			{
				showLoginForm();
			}
		}
		else
		{
			showLoginForm();
		}

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host that does not implement the interface makes attach fail with a RuntimeException
		// instead of failing later on a null listener.
		if (context instanceof OnFragmentInteractionListener)
		{
			listener = (OnFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	/**
	 * Returns true only when both permissions are already held; otherwise it requests just the
	 * missing ones and returns false so the caller keeps the form hidden. Example: location held
	 * and storage not gives a request array of one entry, the storage permission.
	 */
	private boolean checkAndRequestPermissions()
	{
		int permissionAccessCoarseLocation = ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionAccessCoarseLocation != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (!listPermissionsNeeded.isEmpty())
		{
			ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NotNull String permissions[], @NotNull int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_ID_MULTIPLE_PERMISSIONS:

				// Seeding both permissions as granted lets a permission left out of this request,
				// because it was already held, count as granted; the loop then overwrites only the
				// ones actually asked for. Example: only storage requested and granted leaves
				// location at its seeded GRANTED, so the form is shown.
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// An empty result array, which Android delivers when the request is interrupted,
				// leaves the form hidden and shows no dialog.
				if (grantResults.length > 0)
				{
					for (int i = 0; i < permissions.length; i++)
					{
						perms.put(permissions[i], grantResults[i]);
					}
					if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{
						showLoginForm();
					}
					else
					{
						// The rationale flag is true after a plain denial, so the user gets a
						// retry dialog; when it is false for both, the denial is treated as final
						// and the app exits after a toast.
						if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
								|| ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							showDialogOK(getResources().getString(R.string.frag_login_permissions_required),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											switch (which)
											{
												case DialogInterface.BUTTON_POSITIVE:
													// Retrying requests the permissions again, and the
													// answer returns to this same handler.
													checkAndRequestPermissions();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													exitApp();
													break;
											}
										}
									});
						}
						else
						{
							Toast.makeText(getActivity(), getResources().getString(R.string.frag_login_permissions_denied), Toast.LENGTH_LONG).show();
							exitApp();

						}
					}
				}
				break;
		}
	}

	private void showLoginForm()
	{
		loginLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument, as the
	 * permission handler does.
	 */
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", okListener)
				.create()
				.show();
	}

	private void exitApp()
	{
		// Leaves the app by launching the home screen; FLAG_ACTIVITY_CLEAR_TOP is set on that
		// intent.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Attempts to log in to the app via the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private void validateLogin()
	{
		// Reset errors.
		emailTextView.setError(null);
		passwordTextView.setError(null);

		// Store values at the time of the login attempt.
		String email = emailTextView.getText().toString();
		String password = passwordTextView.getText().toString();

		// Both fields are always checked so both errors can show at once; focusView keeps the last
		// failing field, so when both fail the password field gets focus.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid username, if the user entered one.
		if (TextUtils.isEmpty(email))
		{
			emailTextView.setError(getString(R.string.frag_login_error_field_required));
			focusView = emailTextView;
			cancel = true;
		}
		else if (!isEmailValid(email))
		{
			emailTextView.setError(getString(R.string.frag_login_error_invalid_email));
			focusView = emailTextView;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(password))
		{
			passwordTextView.setError(getString(R.string.frag_login_error_field_required));
			focusView = passwordTextView;
			cancel = true;
		}
		else if (!isPasswordValid(password))
		{
			passwordTextView.setError(getString(R.string.frag_login_error_invalid_password));
			focusView = passwordTextView;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			attemptLogin(email, password);
		}
	}

	private boolean isEmailValid(String email)
	{
		// Any string containing an at sign passes, for example "a@".
		return email.contains("@");
	}

	private boolean isPasswordValid(String password)
	{
		// At least five characters are needed: "abcd" fails and "abcde" passes.
		return password.length() > 4;
	}

	/**
	 * Hides the keyboard and swaps the form for the progress layout; each path that ends without
	 * leaving the fragment swaps them back through showContentLayout.
	 */
	private void attemptLogin(String username, String password)
	{
		// Hide keyboard
		hideKeyboardFrom(getContext(), getView());

		// Hide login controls and show loading progress bar
		LinearLayout fragLoginContentLayout = getView().findViewById(R.id.frag_login_content_layout);
		LinearLayout fragLoginLoadingLayout = getView().findViewById(R.id.frag_login_loading_layout);
		fragLoginContentLayout.setVisibility(View.GONE);
		fragLoginLoadingLayout.setVisibility(View.VISIBLE);

		// Login - either online or offline using existing credentials
		if (ConnectivityHelper.isNetworkConnected(getContext()))
		{
			// Network connected - attempt online login
			attemptOnlineLogin(username, password);
		}
		else
		{
			// Network disconnected - attempt offline login
			attemptOfflineLoginCheck(username, password);
		}
	}

	/**
	 * Offline login needs an earlier online login: a null application token stops here with a
	 * prompt to log in online first.
	 */
	private void attemptOfflineLoginCheck(String username, String password)
	{
		// If an authentication token does not exist then online login is required first
		if (PowerInLockApplication.getUserAuthToken() == null)
		{
			showOnlineLoginFirstMessage();
			return;
		}

		// Generate username/password hash
		String usernamePassHash = getUserPassHash(username, password);

		// Get stored username/password hash and compare. If a match then allow offline login
		String storedUsernamePassHash = secureSharedPreferences.getString("UserPassHash", "PIL_SECURED_PREFS_KEY");
		if (usernamePassHash.equals(storedUsernamePassHash))
		{
			// Successful offline login - set Crashlytics user info and allow offline login
			setCrashlyticsUserInfo();
			listener.onProceedToStartActivity();
		}
		else
		{
			// Username/password doesn't match existing offline login record
			// Compared offline username to online username
			String lastOnlineUsername = sharedPreferences.getString("Username", "");
			if (username.equals(lastOnlineUsername))
			{
				// Offline username is correct and online login has previously been successful
				// Password is incorrect so invalid login - most likely wrong password has been entered
				handleLoginFailed();
			}
			else
			{
				// Offline username is incorrect so advise user to login online at least once first
				showOnlineLoginFirstMessage();
			}
		}
	}

	private void showOnlineLoginFirstMessage()
	{
		// The OK button restores the form so the user can retry once online.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Network Connection Required");
		builder.setMessage("You are offline. Please first login to the application when online.");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Show content layout, hide progress bar layout
				showContentLayout();
			}
		});
		builder.show();
	}

	/**
	 * The token request is sent with a null token and only the device id, as no token exists yet.
	 */
	private void attemptOnlineLogin(final String username, final String password)
	{
		// Construct request dto
		AuthenticationTokenRequestDto requestDto = new AuthenticationTokenRequestDto();
		requestDto.setUsername(username);
		requestDto.setPassword(password);

		// Set up authentication - no auth token required
		AuthenticationDetails authenticationDetails = new AuthenticationDetails(null, MobileDeviceService.getMobileDeviceId());
		authTokenService.setAuthenticationDetails(authenticationDetails);

		// Call webservice
		authTokenService.postAuthorizationTokenRequest(requestDto, new AuthenticationTokenService.OnPostAuthenticationTokenRequest()
		{
			@Override
			public void onPostAuthenticationTokenRequestError(String message, Integer statusCode)
			{
				// Detached while the login ran, the fragment has no screen left to show the failure on.
				if (listener == null)
				{
					return;
				}

				// A 401 or 403 is shown as an invalid username or password on the form; any other
				// status, including a null one, restores the form and goes to the shared
				// web-service error handler.
				if (statusCode != null && (statusCode == HttpResponseStatus.UNAUTHORIZED.getCode() || statusCode == HttpResponseStatus.FORBIDDEN.getCode()))
				{
					handleLoginFailed();
				}
				else
				{
					showContentLayout();
					WebServiceErrorHelper.handleError(statusCode, message, LoginFragment.this);
				}
			}

			@Override
			public void onPostAuthenticationTokenRequest(AuthenticationTokenResponseDto responseDto)
			{
				LOG.debug("Successful login request");
				onLoginSuccess(responseDto, username, password);
			}
		});
	}

	/**
	 * Parses the expiry string with an English locale and no zone in the pattern, so the device's
	 * default time zone applies, then keeps whole seconds. Example: a Date of 1,700,000,123,456 ms
	 * is stored as 1,700,000,123.
	 */
	private void onLoginSuccess(AuthenticationTokenResponseDto responseDto, String username, String password)
	{
		//Store authentication token expiry time
		String datePattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.ENGLISH);

		try
		{
			Date expiresDate = dateFormat.parse(responseDto.getExpires());
			Long expiresTime = expiresDate.getTime() / 1000;

			// Store for future offline login
			// Username/password hash
			String usernamePassHash = getUserPassHash(username, password);
			// The stores below happen only after the expiry parses; on a ParseException none of
			// them run and getUserDetails is not called.
			secureSharedPreferences.putString("UserPassHash", "PIL_SECURED_PREFS_KEY", usernamePassHash);

			// Auth token expiry time
			sharedPreferences.edit().putLong("AuthTokenExpiry", expiresTime).apply();

			// Store authentication token
			String authToken = responseDto.getAuthenticationToken();
			secureSharedPreferences.putString("AuthToken", "PIL_SECURED_PREFS_KEY", authToken);

			// Add auth token to the relevant service authenticationDetails
			AuthenticationDetails authenticationDetails = new AuthenticationDetails(authToken, MobileDeviceService.getMobileDeviceId());
			// The token reaches all three services before any of them is used later in the chain.
			userService.setAuthenticationDetails(authenticationDetails);
			deviceService.setAuthenticationDetails(authenticationDetails);
			systemConfigurationService.setAuthenticationDetails(authenticationDetails);

			// Get user details for this session
			getUserDetails();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	private void handleLoginFailed()
	{
		showContentLayout();
		// Shows the invalid username or password message along with the restored form.
		invalidUsernamePasswordTextView.setVisibility(View.VISIBLE);
	}

	private void showContentLayout()
	{
		LinearLayout fragLoginContentLayout = getView().findViewById(R.id.frag_login_content_layout);
		LinearLayout fragLoginLoadingLayout = getView().findViewById(R.id.frag_login_loading_layout);
		fragLoginContentLayout.setVisibility(View.VISIBLE);
		fragLoginLoadingLayout.setVisibility(View.GONE);
		// Focus goes to the password field, the one most likely to need retyping.
		passwordTextView.requestFocus();
	}

	private void getUserDetails()
	{
		userService.getUserDetails(new UserService.OnGetUserDetails()
		{
			@Override
			public void onGetUserDetailsError(String message, Integer statusCode)
			{
				// Detached while the login ran, the fragment has no screen left to show the failure on.
				if (listener == null)
				{
					return;
				}

				// Here a 401 means the new token was rejected and is passed to the token helper;
				// unlike the token request, a 403 goes to the generic error handler.
				if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode())
				{
					AuthenticationTokenHelper.handleInvalidAuthToken(LoginFragment.this);
				}
				else
				{
					showContentLayout();
					WebServiceErrorHelper.handleError(statusCode, message, LoginFragment.this);
				}
			}

			@Override
			public void onGetUserDetails(UserDto dto)
			{
				LOG.debug("Successful user details request");
				onGetUserDetailsSuccess(dto);
			}
		});
	}

	private void onGetUserDetailsSuccess(UserDto userDto)
	{
		// Collects the union of permission names across all roles, skipping roles or permission
		// lists that are null. Example: roles granting {X, Y} and {Y, Z} give {X, Y, Z}.
		Set<String> permissionsSet = new HashSet<>();
		if (userDto.getRoles() != null)
		{
			for (RoleDto role : userDto.getRoles())
			{
				if (role.getPermissionTypes() != null)
				{
					for (PermissionTypeDto permissionType : role.getPermissionTypes())
					{
						if (!permissionsSet.contains(permissionType.getName()))
						{
							permissionsSet.add(permissionType.getName());
						}
					}
				}
			}
		}

		// Username is what the offline check compares and the form prefills.
		// setCrashlyticsUserInfo reads these same keys, and apply updates the in-memory
		// preferences at once, so calling it after these puts sees the new values.
		sharedPreferences.edit().putString("Username", userDto.getUsername()).apply();
		sharedPreferences.edit().putString("FirstName", userDto.getFirstName()).apply();
		sharedPreferences.edit().putString("LastName", userDto.getLastName()).apply();
		sharedPreferences.edit().putString("UserId", String.valueOf(userDto.getUserId())).apply();
		sharedPreferences.edit().putStringSet("UserPermissions", permissionsSet).apply();
		setCrashlyticsUserInfo();

		// System configuration is fetched only after the user details have been stored.
		getSystemConfiguration();
	}

	private void getSystemConfiguration()
	{
		systemConfigurationService.getSystemConfiguration(new SystemConfigurationService.OnGetSystemConfiguration()
		{
			@Override
			public void onGetSytemConfigurationError(String message, Integer statusCode)
			{
				// Detached while the login ran, the fragment has no screen left to show the failure on.
				if (listener == null)
				{
					return;
				}

				if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode())
				{
					AuthenticationTokenHelper.handleInvalidAuthToken(LoginFragment.this);
				}
				else
				{
					showContentLayout();
					WebServiceErrorHelper.handleError(statusCode, message, LoginFragment.this);
				}
			}

			@Override
			public void onGetSytemConfiguration(SystemConfigurationResponseDto systemConfigurationResponseDto)
			{
				LOG.debug("Successful system configuration request");
				onGetSystemConfigurationSuccess(systemConfigurationResponseDto);
			}
		});
	}

	private void onGetSystemConfigurationSuccess(SystemConfigurationResponseDto systemConfigurationResponseDto)
	{
		// Each setting from the server is kept in preferences; the manual authorization flag also
		// decides the next step below.
		sharedPreferences.edit().putBoolean("ManualDeviceAuth", systemConfigurationResponseDto.getManualDeviceAuthorization()).apply();
		sharedPreferences.edit().putBoolean("AllowOfflineTransactions", systemConfigurationResponseDto.getAllowOfflineTransactions()).apply();
		sharedPreferences.edit().putString("SystemVersion", systemConfigurationResponseDto.getSystemVersion()).apply();
		sharedPreferences.edit().putInt("LockScreenTimeout", systemConfigurationResponseDto.getLockScreenTimeout()).apply();
		sharedPreferences.edit().putInt("ManualAuthorizationScreenTimeout", systemConfigurationResponseDto.getManualAuthorizationScreenTimeout()).apply();


		// A null phone number is stored as an empty string.
		String phoneNumber = systemConfigurationResponseDto.getPhoneNumber() == null ? "" : systemConfigurationResponseDto.getPhoneNumber();
		sharedPreferences.edit().putString("PhoneNumber", phoneNumber).apply();

		// The device check runs only when the server requires manual device authorization.
		// Otherwise login finishes here, unless the fragment was detached meanwhile.
		if (systemConfigurationResponseDto.getManualDeviceAuthorization())
		{
			getDeviceAuthorized();
		}
		else if (listener != null)
		{
			listener.onProceedToStartActivity();
		}
	}

	private void getDeviceAuthorized()
	{
		deviceService.getDeviceAuthorized(new DeviceService.OnGetDeviceAuthorized()
		{
			@Override
			public void onGetDeviceAuthorizedError(String message, Integer statusCode)
			{
				// Detached while the login ran, the fragment has no screen left to show the failure on.
				if (listener == null)
				{
					return;
				}

				if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode())
				{
					AuthenticationTokenHelper.handleInvalidAuthToken(LoginFragment.this);
				}
				else
				{
					showContentLayout();
					WebServiceErrorHelper.handleError(statusCode, message, LoginFragment.this);
				}
			}

			@Override
			public void onGetDeviceAuthorized(DeviceAuthorizedResponseDto deviceAuthorizedResponseDto)
			{
				LOG.debug("Successful device authorized request");
				onGetDeviceAuthorizedSuccess(deviceAuthorizedResponseDto);
			}
		});
	}

	/**
	 * Ends the chain: an authorized device goes to the start activity, any other device goes to
	 * the device authorization flow.
	 */
	private void onGetDeviceAuthorizedSuccess(DeviceAuthorizedResponseDto deviceAuthorizedResponseDto)
	{
		// Detached while the login ran, the fragment has no screen left to go on from.
		if (listener == null)
		{
			return;
		}

		if (deviceAuthorizedResponseDto.isAuthorized())
		{
			LOG.debug("This device is authorized");
			listener.onProceedToStartActivity();
		}
		else
		{
			LOG.debug("This device needs authorization");
			listener.onDeviceNeedsAuthorization();
		}
	}

	private static void hideKeyboardFrom(Context context, View view)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the window token of the fragment's root view to close the soft keyboard.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private String getUserPassHash(String username, String password)
	{
		// The hashed text is username, password and device id joined by "#", so the same
		// credentials give a different hash on a device with another id.
		String saltedUsernamePassword = username + "#" + password + "#" + MobileDeviceService.getMobileDeviceId();
		return Sha256Helper.sha256String(saltedUsernamePassword);
	}
	
	private void setCrashlyticsUserInfo()
	{
		// Set Crashlytics user info
		String username = sharedPreferences.getString("Username","");
		String userId = sharedPreferences.getString("UserId","");
		String firstName = sharedPreferences.getString("FirstName","");
		String lastName = sharedPreferences.getString("LastName","");

		Crashlytics.setUserIdentifier(userId);
		Crashlytics.setUserEmail(username);
		Crashlytics.setUserName(firstName + " " + lastName);
	}
}
