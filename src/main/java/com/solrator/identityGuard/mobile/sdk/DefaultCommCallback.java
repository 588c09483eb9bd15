package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobile.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobile.sdk.exception.ServerSSLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * This is the default implementation provided by the SDK for the
 * com.solrator.identityGuard.mobile.sdk.CommCallback interface.
 */
public class DefaultCommCallback implements CommCallback {
	/*
	 * Log component identifier.
	 */
	public static final String LOG_COMPONENT = "com.solrator.identityGuard.mobile.sdk.DefaultCommCallback";

	/*
	 * The application context on which to execute network requests.
	 */
	private Context context;

	/*
	 * The maximum allowable server response size. A negative value means no
	 * limit.
	 */
	private int maxResponseSize;

	/*
	 * The response code for any received server response.
	 */
	private int responseCode;

	/*
	 * The singleton instance of this class.
	 */
	private static DefaultCommCallback instance;

	/*
	 * Once a response has been received successfully, the response data will be
	 * put into this byte array for later retrieval.
	 */
	private byte[] responseData;

	/**
	 * Standard constructor for this class.
	 * 
	 * @param context
	 *            The application context. This will be used, for example, to
	 *            determine network availability.
	 */
	private DefaultCommCallback(Context context) {
		this.context = context;
	}

	/**
	 * Executes an HTTP request and handles the result.
	 * 
	 * @param request
	 *            The CommRequest object which was created for this request.
	 * @param post
	 *            Set to true to use POST, or false to use GET.
	 * @return An appropriate CommResult object for this request.
	 * @throws IdentityGuardMobileException
	 */
	private CommResult executeRequest(CommRequest request, boolean post)
			throws IdentityGuardMobileException {

		// Create the result object
		final CommResult result = new CommResult();

		// Before we do anything, lets make sure that we have network
		// connectivity
		if (!isNetworkAvailable(context)) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"This device does not have network access.");
			throw new NoNetworkAvailableException();
		}

		if (request == null || request.getURL() == null
				|| !Patterns.WEB_URL.matcher(request.getURL()).matches()) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"The URL provided is invalid: " + (request == null ? null : request.getURL()));
			throw new IdentityGuardMobileException("The provided URL is invalid");
		}

		// The limit is kept in a field because readResponse reads it there. Each request
		// overwrites it, and a negative value means the response size is not limited.
		this.maxResponseSize = request.getMaximumResponseSize();

		// This cookie manager will allow us to keep track of any session
		// cookies.
		CookieHandler.setDefault(new CookieManager());

		// Initialize reference here so that it is visible in the finally block.
		HttpURLConnection connection = null;

		try {

			URL url = new URL(request.getURL());
			// Only URLs starting with lowercase "https" get the SDK's SecureSocketFactory. The
			// test is case-sensitive, so any other prefix goes through a plain HttpURLConnection.
			if (request.getURL().startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
				SecureSocketFactory sslFactory = new SecureSocketFactory(
						context);
				((HttpsURLConnection) connection)
						.setSSLSocketFactory(sslFactory);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			// Fixed connect and read timeouts.
			connection.setConnectTimeout(60000);
			// 60000 ms gives one minute to connect. The 300000 ms (five minute) read timeout
			// applies to each blocking read, not to the whole transfer.
			connection.setReadTimeout(300000);
			connection.setDoInput(true);

			if (post) {
				connection.setDoOutput(true);
			} else {
				connection.setDoOutput(false);
			}

			// Should we be sending a cookie BACK to the server?
			if (request.getCookies() != null
					&& request.getCookies().size() > 0) {
				// All cookies go in one Cookie header, as name=value pairs each followed by "; ".
				// For example, a=1 and b=2 give "a=1; b=2; ", in the order the keys enumerate.
				Enumeration<String> cookieNames = request.getCookies().keys();
				String cookieData = "";
				while (cookieNames.hasMoreElements()) {
					String curCookieName = cookieNames
							.nextElement();
					cookieData += curCookieName + "="
							+ request.getCookies().get(curCookieName)
							+ "; ";
				}
				connection.setRequestProperty("Cookie", cookieData);
			}

			// Let's also send any parameters that we need
			if (post) {
				// setRequestMethod must run before getOutputStream, because getting the stream
				// opens the connection. A POST without parameters sends an empty body.
				connection.setRequestMethod("POST");
				if (request.getParameters() != null
						&& request.getParameters().size() > 0) {
					PrintWriter postWriter = new PrintWriter(
							connection.getOutputStream());
					Enumeration<String> paramNames = request.getParameters().keys();
					String parameters = "";
					boolean first = true;
					while (paramNames.hasMoreElements()) {
						if (!first) {
							parameters += "&";
						} else {
							first = false;
						}
						String currentParamName = paramNames.nextElement();
						// Only values are URL-encoded; names are sent as they stand. For example,
						// the value "x y" under name q is written as "q=x+y".
						String encodedParamValue = URLEncoder.encode((String) request
								.getParameters().get(currentParamName),
								"UTF-8");
						parameters += currentParamName + "="
								+ encodedParamValue;
					}

					postWriter.print(parameters);
					postWriter.close();
				}
			} else {
				connection.setRequestMethod("GET");
			}

			// Make the connection
			connection.connect();
			responseCode = connection.getResponseCode();

			// Validate the response code
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_BAD_REQUEST) {
				// Only 200 and 400 are accepted, and a 400 is returned as a normal result with its
				// body. Any other code, including other 2xx codes, raises
				// BadServerResponseException.
				PlatformDelegate.logError(LOG_COMPONENT,
						"HTTP response code from " + request.getURL()
								+ " had an unsupported value of "
								+ responseCode + ".");
				throw new BadServerResponseException(
						"The remote server returned an unexpected HTTP "
								+ responseCode + " response code.");
			}

			// Set up the response
			result.setResponseCode(responseCode);
			result.setHeaderFields(connection.getHeaderFields());
			
			// Initialize the input stream handle
			InputStream responseStream;
			// A 400 body is only available through getErrorStream, because getInputStream throws
			// IOException for codes of 400 and above.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}

			// Read the response
			readResponse(responseStream);

			// Add the response data
			result.setData(responseData);

			// Close the stream (the error stream may be null if there is no body)
			if (responseStream != null) {
				responseStream.close();
			}

		} catch (SSLException sslException) {
			// SSLException and SocketTimeoutException extend IOException, so their handlers must
			// stay above the IOException handler.
			PlatformDelegate.logError(LOG_COMPONENT, "SSL connection error",
					sslException);
			throw new ServerSSLException();
		} catch (MalformedURLException urlException) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"The provided URL is invalid.", urlException);
			throw new IdentityGuardMobileException(
					"The provided URL is invalid.");
		} catch (MaxSizeReachedException maxSizeException) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"Maximum response size reached.", maxSizeException);
			// This is rethrown unchanged so callers can tell a size-limit abort apart from a
			// connection failure.
			throw maxSizeException;
		} catch (SocketTimeoutException timeoutException) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"Timeout occurred while waiting for data to be returned from the server.",
					timeoutException);
			throw new IdentityGuardMobileException(
					"SocketTimeout waiting for data from the server.");
		} catch (IOException ioException) {
			PlatformDelegate.logError(LOG_COMPONENT,
					"Error retrieving response.", ioException);
			throw new ConnectionFailedException();
		} finally {
			// Close the connection
			if (connection != null) {
				// This runs on every path, including each rethrow above.
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Checks whether or not the device executing this code has any available
	 * and connected network. If no network connections are available at all
	 * the method will return false.
	 * 
	 * @param c
	 *            An application context
	 * 
	 */
	private boolean isNetworkAvailable(Context c) {
		// Get the system connectivity manager and obtain an array of all the
		// networks.
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// One network that is both available and connected is enough. An empty array yields false.
		NetworkInfo[] networks = cm.getAllNetworkInfo();

		// Iterate through all the networks. If we find an available and
		// connected one then the request can proceed.
		for (int i = 0; i < networks.length; i++) {
			if (networks[i].isAvailable() && networks[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the given stream into the response data buffer, enforcing the
	 * maximum response size.
	 * 
	 * @param responseIn
	 *            An InputStream which includes the data stream to be read.
	 * @return true if a stream was read and the response code was 200.
	 * @throws MaxSizeReachedException
	 * @throws IOException
	 */
	private boolean readResponse(InputStream responseIn)
			throws MaxSizeReachedException, IOException {
		if (responseIn != null) {
			ByteArrayOutputStream responseData = new ByteArrayOutputStream();
			int r;
			byte[] buf = new byte[1024];

			// The limit is checked after each chunk is appended, so up to 1024 bytes past the
			// limit may be buffered. For example, with a limit of 1000, a first read of 1024 bytes
			// gives size 1024 > 1000 and aborts. A limit of 0 rejects any non-empty body.
			while ((r = responseIn.read(buf)) != -1) {
				responseData.write(buf, 0, r);

				// Check if we have exceeded the maximum file size. If so, abort
				// reading the response.
				if (maxResponseSize >= 0
						&& responseData.size() > maxResponseSize) {
					throw new MaxSizeReachedException();
				}
			}
			this.responseData = responseData.toByteArray();

			if (this.responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets (or creates) the singleton instance of this class.
	 * 
	 * @param context
	 *            The application context to be used for executing network
	 *            calls.
	 * @return The singleton instance of this class.
	 */
	public static DefaultCommCallback getInstance(Context context) {
		// The context from the first call is kept; contexts passed to later calls are ignored.
		if (instance == null) {
			instance = new DefaultCommCallback(context);
		}
		return instance;
	}

	/**
	 * Exactly as explained in the interface documentation.
	 */
	@Override
	public CommResult get(CommRequest request)
			throws IdentityGuardMobileException {
		return executeRequest(request, false);
	}

	/**
	 * Exactly as explained in the interface documentation.
	 */
	@Override
	public CommResult post(CommRequest request)
			throws IdentityGuardMobileException {
		return executeRequest(request, true);
	}
}
