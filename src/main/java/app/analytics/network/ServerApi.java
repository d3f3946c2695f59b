/*
 * Client for the analytics backend. Each network method builds one request object from the shared
 * app context and a URL taken from the endpoint settings. It sends the request through the
 * HttpClient, casts the result to the expected response type and reads the "success" flag. Most
 * calls turn transport or parse failures into false, null or an empty list, while the heap dump
 * calls throw instead. Some results update shared state: the service domain and country code, the
 * data wallet policy, a session's id, and stored in-app template files.
 */
package app.analytics.network;

import android.text.TextUtils;

import norlenor.inapp.AnalyticsEventListener;
import com.dorbevex.config.ConfigLoader;
import com.dorbevex.config.DataRequest;
import com.dorbevex.config.EndpointConfig;
import com.dorbevex.config.SdkComponents;
import com.dorbevex.attribute.AttributeValue;
import app.log.AnalyticsLog;
import app.log.Session;
import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.storage.db.DataStore;
import app.integration.util.Logger;
import app.integration.util.ZipExtractor;
import sdk.SdkInfo;
import app.consent.ConsentConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

	private static final Logger logger = new Logger(ServerApi.class);

	private final EndpointConfig settings;
	private final ConfigLoader configStore;
	private final HttpClient requestSender;
	private final SdkInfo.AppContext appContext;
	private final SdkComponents sdk;
	private final AnalyticsEventListener eventListener;

	/**
	 * Passing null makes the main constructor create a default HttpClient from the SDK context.
	 */
	public ServerApi(SdkComponents sdk) {
		this(null, sdk);
	}

	public ServerApi(HttpClient requestSender, SdkComponents sdk) {
		settings = sdk.getEndpointConfig();
		configStore = sdk.getConfigLoader();
		eventListener = sdk.getEventListener();
		this.requestSender = requestSender != null ? requestSender : new HttpClient(sdk.getContext());
		this.appContext = sdk.getConfig().getAppContext();
		this.sdk = sdk;
	}

	/**
	 * The size is the byte length of the serialized session JSON in the platform default charset,
	 * the same measure sessionsByteSize uses.
	 */
	public int sessionByteSize(Session session) {
		return SessionsRequest.sessionToJson(session).toString().getBytes().length;
	}

	/**
	 * Returns the raw response JSON, or null when no response came back; checking the success flag
	 * is left to the caller.
	 */
	public JSONObject registerTestDevice(final String token) {
		DeviceRegistrationRequest request = new DeviceRegistrationRequest(appContext, token,
				settings.getTestDeviceRegisterUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		return response != null ? response.getJson() : null;
	}

	public void checkDataWalletVersion(final DataStore dataStore) {
		String currentVersion = dataStore.getDataWalletVersion();
		ModifiedSinceRequest request = new ModifiedSinceRequest(appContext,
				currentVersion,
				settings.getDataWalletPolicyUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		JSONObject jsonObject;

		// Check response and update DataWallet accordingly
		if ((response != null)
				&& (jsonObject = response.getJson()) != null
				&& jsonObject.optBoolean("success", false)) {
			ConsentConfig newConfig = ConsentConfig.parse(jsonObject.optJSONObject("result"));
			// Versions are compared as floats, so a non-numeric version string throws
			// NumberFormatException out of this method.
			Float newVersion = Float.valueOf(newConfig.getVersion());
			Float oldVersion = Float.valueOf(currentVersion);
			if (newVersion > oldVersion) {
				// Check if update is an upgrade
				if (newVersion.intValue() > oldVersion.intValue()) {
					if (dataStore.updateDataWallet(
							newConfig.getVersion(),
							newConfig.toString(),
							false)) {
						configStore.flush();
					}
				} else {
					dataStore.updateDataWalletPolicy(newConfig.getVersion(), newConfig.toString());
				}
			}
		}
	}

	/**
	 * Templates are handled one at a time. A missing response, missing file or failed rename skips
	 * that campaign silently, and the loop moves on to the next one.
	 */
	public void installInAppTemplates(List<InAppTemplateCampaign> templates) {
		for (InAppTemplateCampaign campaign : templates) {
			CampaignRequest.InAppTemplateRequest request =
					new CampaignRequest.InAppTemplateRequest(appContext, campaign);
			HttpResponse.FileResponse response = (HttpResponse.FileResponse) requestSender.execute(request);
			if (response != null) {
				File downloadedFile = response.getFile();
				if (downloadedFile != null) {
					String campaignId = campaign.getIdentifier();
					File zipFile = CampaignStorage.getZipFile(campaignId);
					// The download is moved to the campaign's zip path before it is extracted into
					// the campaign directory.
					if (downloadedFile.renameTo(zipFile)) {
						File outputDir = CampaignStorage.getCampaignDir(campaignId);
						ZipExtractor zipExtractor =
								new ZipExtractor(zipFile.getAbsolutePath(), outputDir.getAbsolutePath());
						// A false result from extract is treated as a path traversal entry. An
						// automatic event records the campaign id and the offending entry path,
						// and then the campaign is cancelled in the store.
						if (!zipExtractor.extract()) {
							logger.debug("Sampletrack SDK found a zip slip security issue while unzipping InAppTemplate campaign with id "+campaignId);
							Map<String, String> json = new HashMap<>();
							json.put("campaignId", campaignId);
							json.put("traversalFilePath", zipExtractor.getUnsafeEntry());


							sdk.getSessionManager().logEventWithJson(AnalyticsLog.LogType.AUTOMATIC,
									"FALogNameZipSlipVulnerability",
									new JSONObject(json));

							campaign.cancel(sdk.getStore());
						}
					}
				}
			}
		}
	}

	/**
	 * Both countryCode and service_domain must be present, or getString throws and the method logs
	 * the error and returns false. Empty values leave the current setting alone, yet the call
	 * still returns true.
	 */
	public boolean refreshServiceDomain() {
		FaidRequest request = new FaidRequest(appContext,
				settings.getDeploymentUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);

		if (response != null) {
			JSONObject jObject = response.getJson();
			if (jObject != null) {
				try {
					if (jObject.getBoolean("success")) {
						jObject = jObject.getJSONObject("result");

						String countryCode = jObject.getString("countryCode");
						String serviceDomain = jObject.getString("service_domain");
						if (!TextUtils.isEmpty(countryCode)) {
							sdk.setCountryCode(countryCode);
						}
						if (!TextUtils.isEmpty(serviceDomain)) {
							settings.setRedirectionToken(serviceDomain);
						}
						return true;
					}
				} catch (JSONException e) {
					logger.logError("Cannot read JSON for Subdomain request", e);
				}
			}
		}

		return false;
	}

	/**
	 * The request carries both the collect and erasure URLs. The result is true only when the
	 * response JSON has success set to true.
	 */
	public boolean sendDataRequest(final DataRequest dataRequest) {
		PrivacyDataRequest request = new PrivacyDataRequest(appContext, dataRequest,
				settings.getGdprCollectUrl(), settings.getGdprErasureUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		JSONObject result = response != null ? response.getJson() : null;
		return result != null && result.optBoolean("success", false);

	}

	/**
	 * Unlike the other upload calls, failures here throw. A null response, a null JSON body or a
	 * missing success flag each raises an Exception carrying the chunk path or the cause.
	 */
	public boolean uploadHeapDumpChunk(Date lastFetch, File chunk, String dumpId) throws Exception {
		HeapDumpChunkRequest request = new HeapDumpChunkRequest(appContext,
				settings.getHeapDumpUrl(),
				lastFetch, dumpId, chunk);
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		JSONObject json;
		if (response == null) {
			throw new Exception("HTTPRequester.send() for HeapDumpChunk request returned a null HTTPResponse ("
					+ chunk.getAbsolutePath() + ")");
		}
		if ((json = response.getJson()) != null) {
			try {
				return json.getBoolean("success");
			} catch (JSONException e) {
				throw new Exception("Error parsing JSON for HeapDumpChunk request", e);
			}
		} else {
			throw new Exception("HTTPResponse.getResult() for HeapDumpChunk request returned a null JSONObject ("
					+ chunk.getAbsolutePath() + ")");
		}
	}

	/**
	 * A missing response, body or success flag gives false; an unreadable body is logged in full.
	 */
	public boolean uploadAttributes(List<AttributeValue> attributes, String conflictStrategy) {
		UserAttributesRequest request = new UserAttributesRequest(appContext, attributes,
				settings.getAttributeValuesUrl(), conflictStrategy);
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		JSONObject result;

		if (response != null) {
			result = response.getJson();
			if (result != null) {
				try {
					return result.getBoolean("success");
				} catch (Exception e) {
					logger.error("Cannot read attributes upload responses : " + result.toString());
				}
			}
		}
		return false;
	}

	/**
	 * Returns the ids listed in uploaded_chunks only when both success and send_file are true, and
	 * null when either is false. Transport or parse failures throw.
	 */
	public String[] getHeapDumpChunks(Date lastDate) throws Exception {
		HeapDumpRequest request = new HeapDumpRequest(appContext, settings.getHeapDumpUrl(), lastDate);
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);
		JSONObject json;
		if (response == null) {
			throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
		}
		if ((json = response.getJson()) != null) {
			try {
				if (json.getBoolean("success") && json.getBoolean("send_file")) {
					JSONArray jsonArray = json.getJSONArray("uploaded_chunks");
					String[] list = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						list[i] = jsonArray.getString(i);
					}
					return list;
				}
			} catch (JSONException e) {
				throw new Exception("Error parsing JSON for HeapDump request", e);
			}
		} else {
			throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
		}
		return null;
	}

	/**
	 * Counts the bytes of the whole batch serialized as a single JSON payload.
	 */
	public int sessionsByteSize(List<Session> sessions) {
		return SessionsRequest.sessionsToJson(sessions).toString().getBytes().length;
	}

	/**
	 * The list starts empty and is replaced only on a successful response, so a failure returns an
	 * empty list rather than null.
	 */
	public List<Campaign> fetchCampaigns() {
		List<Campaign> campaigns = new ArrayList<>();
		CampaignRequest campaignRequest = new CampaignRequest(appContext,
				settings.getCampaignsUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(campaignRequest);

		if (response != null) {
			JSONObject jObject = response.getJson();
			if (jObject != null) {
				try {
					if (jObject.getBoolean("success")) {
						campaigns = Campaign.listFromJson(jObject.getJSONObject("result"), eventListener);
					}
				} catch (JSONException e) {
					logger.logError("Cannot read JSON for Campaigns request", e);
				}
			}
		}

		return campaigns;
	}

	/**
	 * On success the server-issued id is written into the given session; the session is left
	 * unchanged on any failure.
	 */
	public boolean requestSessionId(Session session) {
		SessionDataRequest request = new SessionDataRequest(appContext, session,
				settings.getSessionIdUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);

		if (response != null) {
			JSONObject jObject = response.getJson();
			if (jObject != null) {
				try {
					if (jObject.getBoolean("success")) {
						jObject = jObject.getJSONObject("result");
						session.setSessionId(jObject.getString("sessionId"));
						return true;
					}
				} catch (JSONException e) {
					logger.logError("Cannot read JSON for SessionId request", e);
				}
			}
		}

		return false;
	}

	/**
	 * Returns false when there is no response, no body or no readable success flag; only the parse
	 * error is logged.
	 */
	public boolean sendNotificationToken(final String token) {
		logger.debug("sendNotificationToken");

		DeviceTokenRequest request = new DeviceTokenRequest(appContext, token, settings.getNotificationUrl());
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);

		if (response != null) {
			JSONObject jsonObject = response.getJson();
			try {
				if (jsonObject != null) {
					return jsonObject.getBoolean("success");
				}
			} catch (JSONException e) {
				logger.logError("Cannot read JSON result for Notification token", e);
				return false;
			}
		}

		return false;
	}

	/**
	 * Sends the heap dump request with no date to ask whether an upload is wanted. A false success
	 * flag yields false, while a missing response, body or field throws.
	 */
	public boolean shouldSendHeapDump() throws Exception {
		HeapDumpRequest request = new HeapDumpRequest(appContext,
				settings.getHeapDumpUrl(), null);
		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(request);

		JSONObject json;
		if (response == null) {
			throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
		}
		if ((json = response.getJson()) != null) {
			try {
				if (json.getBoolean("success")) {
					return json.getBoolean("send_file");
				}
			} catch (JSONException e) {
				throw new Exception("Error parsing JSON for HeapDump request", e);
			}
		} else {
			throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
		}
		return false;
	}

	/**
	 * An empty list counts as sent and makes no network call.
	 */
	public boolean sendSessions(List<Session> sessionsToSend) {
		if (sessionsToSend.size() == 0) {
			logger.debug("No session to send, skipping");
			return true;
		}

		SessionsRequest sessionsRequest = new SessionsRequest(appContext, sessionsToSend,
				settings.getLogsUrl());

		HttpResponse.JsonResponse response = (HttpResponse.JsonResponse) requestSender.execute(sessionsRequest);

		if (response != null) {
			JSONObject jsonObject = response.getJson();
			try {
				if (jsonObject != null) {
					return jsonObject.getBoolean("success");
				}
			} catch (JSONException e) {
				// Parse errors here are logged only at debug level before falling through to
				// false.
				logger.debug("Cannot read JSON for SessionId request " + e);
			}
		}

		return false;
	}
}
