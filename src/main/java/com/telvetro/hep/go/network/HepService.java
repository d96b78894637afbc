/*
 * Declares the backend API as a Retrofit interface and builds an implementation of it. Each
 * ServiceConnector method binds one HTTP verb to a path relative to the base URL. @Path arguments
 * fill the braces in the path, @Query and @QueryMap add URL parameters, @Body supplies the request
 * body, and the TypedMarker type argument names the type the reply is read as. create() chooses
 * the base URL, gets a Retrofit instance from the inherited getRetrofit helper and has it produce
 * the proxy. Several endpoints appear more than once and differ only in which query parameters
 * they send.
 */
package com.telvetro.hep.go.network;

import com.telvetro.core.network.CoreService;
import com.telvetro.core.network.TypedMarker;
import com.telvetro.hep.go.data.Achievements;
import com.telvetro.hep.go.data.AdherencePost;
import com.telvetro.hep.go.data.InteractionHistory;
import com.telvetro.hep.go.data.PathologyCompletion;
import com.telvetro.hep.go.model.MessagingBody;
import com.telvetro.hep.go.model.NpsSurveyPostData;
import com.telvetro.hep.go.network.json.CommunicationPreferencesPost;
import com.telvetro.hep.go.network.json.JsonBrandingResponse;
import com.telvetro.hep.go.network.json.PlaylistResponse;
import com.telvetro.hep.go.network.json.ProSurveyResponse;
import com.telvetro.hep.go.network.json.RegistrationResponse;
import com.telvetro.hep.go.network.json.RtmSurveyPost;
import com.telvetro.hep.go.network.json.RtmSurveyResponse;
import com.telvetro.hep.go.network.json.SecureSigninResponse;
import com.telvetro.hep.go.network.json.SessionInfo;
import com.telvetro.hep.go.network.json.VerifySessionResponse;
import com.telvetro.hep.go.network.json.VersionCheck;
import com.telvetro.hep.go.network.json.messaging.SendMessageResponse;
import com.telvetro.hep.go.network.json.messaging.ThreadsResponse;
import com.telvetro.hep.go.network.json.pushnotification.PushNotificationPost;
import com.telvetro.hep.go.network.json.pushnotification.PushNotificationResponse;
import com.telvetro.hep.go.network.json.telehealth.ConsentDeniedResponse;
import com.telvetro.hep.go.network.json.telehealth.ConsentPostData;
import com.telvetro.hep.go.network.json.telehealth.ConsentResponse;
import com.telvetro.hep.go.network.json.telehealth.GetJwtResponse;
import com.telvetro.hep.go.network.json.telehealth.SurveyResponse;
import com.telvetro.hep.go.network.json.telehealth.TelehealthJoinMeetingResponse;
import com.telvetro.hep.go.network.json.telehealth.TelehealthMeeting;
import com.telvetro.hep.go.network.json.telehealth.TelehealthSurveyPost;
import com.telvetro.hep.go.network.json.v3.JsonNpsMetrics;
import com.telvetro.hep.go.network.json.v3.episodes.JsonEpisodeWithProgramResponse;
import com.telvetro.hep.go.network.json.v3.episodes.PathologyResource;
import com.telvetro.hep.go.network.json.v3.patients.Account;
import com.telvetro.hep.go.network.json.v3.patients.JsonVerifyPatient;
import com.telvetro.hep.go.network.json.v3.patients.PatientInfo;
import com.telvetro.hep.go.network.json.v3.patients.TokenType;
import com.telvetro.hep.go.network.json.v3.vidserver.JsonVideo;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;
import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

@Instrumented
public class HepService extends CoreService {

    @Instrumented
    public interface ServiceConnector {
        /**
         * Takes the same Account body and RegistrationResponse reply as resetPassword; only the
         * path differs.
         */
        @POST("v4/patients")
        TypedMarker<RegistrationResponse> registerPatient(@Body final Account account);

        @POST("pushnotificationservice/v1/registration/")
        TypedMarker<PushNotificationResponse> registerMbPushNotifications(@Body PushNotificationPost registration);


        /**
         * patientId fills the {patient_id} segment, and the reply is read as the same
         * CommunicationPreferencesPost type that was posted.
         */
        @POST("v3/patients/communication_preference/{patient_id}")
        TypedMarker<CommunicationPreferencesPost> setCommunicationPreferences(@Path("patient_id") Long patientId,
                                                                              @Body CommunicationPreferencesPost postData);

        // returns the current NPS metrics for this patient
        @GET("v3/nps_surveys/current_nps_survey_metrics")
        TypedMarker<JsonNpsMetrics> getNpsMetrics();

        @GET("v4/patientsession/verify_session")
        TypedMarker<VerifySessionResponse> verifySession();

        /**
         * id replaces {id} after Retrofit's path encoding.
         */
        @GET("vidserver/v3/{id}")
        TypedMarker<JsonVideo> getVideoDetails(@Path("id") String id);

        /**
         * This call and the next two share GET v4/episode; with no query parameters, the server
         * alone picks which episode is returned.
         */
        @GET("v4/episode")
        TypedMarker<JsonEpisodeWithProgramResponse> getSignedInEpisode();

        /**
         * episodeId is a primitive long, so episode_id is always present in the URL.
         */
        @GET("v4/episode")
        TypedMarker<JsonEpisodeWithProgramResponse> getEpisodeById(@Query("episode_id") final long episodeId);

        /**
         * Adds old_versions with the int given; for example, (7, 1) requests
         * v4/episode?episode_id=7&old_versions=1.
         */
        @GET("v4/episode")
        TypedMarker<JsonEpisodeWithProgramResponse> getAllEpisodesById(@Query("episode_id") final long episodeId,
                                                                       @Query("old_versions") final int episodeVersion);

        /**
         * A null argument makes Retrofit leave that parameter out of the URL instead of sending an
         * empty value.
         */
        @GET("medgate/v1/whitelabel/")
        TypedMarker<JsonBrandingResponse> getBranding(@Query("access_code") final String accessCode,
                                                      @Query("platform") final String platform);

        @POST("v4/patients/verify_patient")
        TypedMarker<JsonVerifyPatient> verifyPatient(@Body final PatientInfo patientLogin);

        // adherence ---------------------------------------------

        @GET("v4/program/adherence")
        TypedMarker<List<AdherencePost>> getAdherence(@Query("date") final String date);

        /**
         * A null episodeId drops episode_id, so getAdherenceById(null, d) sends the same request
         * as getAdherence(d).
         */
        @GET("v4/program/adherence")
        TypedMarker<List<AdherencePost>> getAdherenceById(@Query("episode_id") final Long episodeId,
                                                          @Query("date") final String date);

        @GET("v4/program/adherence/achievements")
        TypedMarker<Achievements> getAchievements(@Query("date") final String date);

        /**
         * Unlike getAdherenceById, episodeId is a primitive here, so it can never be left out.
         */
        @GET("v4/program/adherence/achievements")
        TypedMarker<Achievements> getAchievementsByEpisodeId(@Query("episode_id") final long episodeId,
                                                             @Query("date") final String date);

        /**
         * The same AdherencePost type goes out with POST here and with PUT in sendAdherenceUpdate,
         * and the reply is read as an AdherencePost too.
         */
        @POST("v4/program/adherence")
        TypedMarker<AdherencePost> sendAdherence(@Body final AdherencePost post);

        @PUT("v4/program/adherence")
        TypedMarker<AdherencePost> sendAdherenceUpdate(@Body final AdherencePost post);

        // secure sign in
        @POST("v4/patientsession/sign_in")
        TypedMarker<SecureSigninResponse> secureSignIn(@Body final SecureSigninResponse.PostData postData);

        @GET("v4/patientsession/session_info")
        TypedMarker<SessionInfo> getSessionInfo();

        @GET("v4/patientsession/access_code")
        TypedMarker<TokenType> getAccessToken(@Query("access_code") final String accessCode);

        @GET("v4/patientsession/telehealth_room_jwt")
        TypedMarker<GetJwtResponse> getRoomJwt();
        /**
         * signOut and acceptTerms take no arguments and post an empty body; their Void reply is
         * not read.
         */
        @POST("v4/patientsession/sign_out")
        TypedMarker<Void> signOut();

        @POST("v4/patientsession/accept_terms")
        TypedMarker<Void> acceptTerms();

        @POST("v4/patients/reset_password")
        TypedMarker<RegistrationResponse> resetPassword(@Body final Account account);

        /**
         * The path has no version prefix, unlike most endpoints here.
         */
        @GET("application/version")
        TypedMarker<VersionCheck> versionCheck();

        /**
         * episodeId fills the path, while rangeStart and rangeEnd go out as query strings exactly
         * as the caller formats them.
         */
        @GET("v4/plus/episode_activity/{episode_id}")
        TypedMarker<InteractionHistory> getInteractionsByEpisodeId(@Path("episode_id") final Long episodeId,
                                                                   @Query("range_start") final String rangeStart,
                                                                   @Query("range_end") final String rangeEnd);

        @POST("v4/program/adherence/save_resource")
        TypedMarker<Void> savePathology(@Body final PathologyCompletion pathology);

        @GET("v3/episodes/patient_education")
        TypedMarker<PathologyResource> getResource(@Query("pathology_id") final long pathologyId);

        /**
         * Same endpoint as getResource with episode_id added; both ids are primitive longs and are
         * always sent.
         */
        @GET("v3/episodes/patient_education")
        TypedMarker<PathologyResource> getResourceByEpisodeId(@Query("pathology_id") final long pathologyId,
                                                              @Query("episode_id") final long episodeID);

        /**
         * The serverTime argument is sent under the query name client_date.
         */
        @GET("v4/program/playlist/{programId}")
        TypedMarker<PlaylistResponse> getPlaylist(@Path("programId") final long programId,
                                                  @Query("client_date") final String serverTime);

        /**
         * The list reply is read into EpisodeListResponse, whose status is a nullable Boolean.
         */
        @GET("v3/episodes")
        TypedMarker<EpisodeListResponse> getEpisodeList();

        /*
         * Telehealth
         */


        @GET("telehealth/meeting")
        TypedMarker<List<TelehealthMeeting>> getTelehealthMeetings();

        /**
         * Joining by meeting id and joining by room id both return TelehealthJoinMeetingResponse,
         * which getMeetingDetails also reads over GET.
         */
        @POST("telehealth/meeting/{meetingId}/join")
        TypedMarker<TelehealthJoinMeetingResponse> joinTelehealthMeeting(@Path("meetingId") String meetingId);

        @POST("telehealth/meeting/room/{roomId}")
        TypedMarker<TelehealthJoinMeetingResponse> joinTelehealthRoom(@Path("roomId") String roomId);

        @GET("telehealth/meeting/{meetingId}")
        TypedMarker<TelehealthJoinMeetingResponse> getMeetingDetails(@Path("meetingId") String meetingId);

        /**
         * approved=no is fixed in the path template, so every call sends it and a caller cannot
         * change it.
         */
        @GET("telehealth/meeting/{meetingId}/consent?approved=no")
        TypedMarker<ConsentDeniedResponse> getConsentDeniedMessage(@Path("meetingId") String meetingId);

        @GET("telehealth/meeting/{meetingId}/organization/consent")
        TypedMarker<ConsentResponse> getPatientConsent(@Path("meetingId") String meetingId);

        /**
         * Posts the consent choice for one meeting; the reply body is not read.
         */
        @POST("telehealth/meeting/{meetingId}/consent")
        TypedMarker<Void> postConsentRegion(@Path("meetingId") String meetingId, @Body ConsentPostData consentPostData);

        @PATCH("telehealth/meeting/{meetingId}/leave")
        TypedMarker<Void> disconnectTelehealth(@Path("meetingId") String meetingId);

        @POST("telehealth/meeting/{meetingId}/survey")
        TypedMarker<Void> submitSurvey(@Path("meetingId") String speechMeetingId, @Body TelehealthSurveyPost clinicPostSurvey);

        @GET("telehealth/meeting/{meetingId}/survey")
        TypedMarker<SurveyResponse> getSurvey(@Path("meetingId") String meetingId);

        /**
         * submitNps posts answers while dismissNps posts nothing; getNpsMetrics reads metrics from
         * the same nps_surveys area.
         */
        @POST("v3/nps_surveys/record_nps")
        TypedMarker<Void> submitNps(@Body NpsSurveyPostData npsPostData);

        @POST("v3/nps_surveys/dismiss_nps")
        TypedMarker<Void> dismissNps();

        @PATCH("telehealth/meeting/{meetingId}/participant/start")
        TypedMarker<Void> callStarted(@Path("meetingId") String meetingId);

        /**
         * This call and getMessageThreadsById send an identical request, each map entry becoming
         * one query parameter; Retrofit rejects a null map, key or value with
         * IllegalArgumentException.
         */
        @GET("messaging-service/threads")
        TypedMarker<ThreadsResponse> getPageForThreadByEpisode(@QueryMap Map<String, Long> data);

        @GET("messaging-service/threads")
        TypedMarker<ThreadsResponse> getMessageThreadsById(@QueryMap Map<String, Long> data);

        /**
         * Both numbers are written as decimal path segments; markAsRead(2, 15L) posts to
         * messaging-service/threads/2/15/mark_read.
         */
        @POST("messaging-service/threads/{typeId}/{id}/mark_read")
        TypedMarker<Void> markAsRead(@Path("typeId") final int type_id, @Path("id") final long recipientId);

        @POST("messaging-service/message")
        TypedMarker<SendMessageResponse> sendMessage(@Body final MessagingBody messageBody);

        /**
         * Takes a primitive episodeId, so episode_id is always sent.
         */
        @GET("v4/plus/promiscat/survey")
        TypedMarker<ProSurveyResponse> getProSurvey(@Query("episode_id") final long episodeId);

        // RTM
        @GET("v4/plus/patientrtm/survey")
        TypedMarker<RtmSurveyResponse> getRtmSurvey(@Query("episode_id") final long episodeId);

        /**
         * Posts one RtmInteraction record, with no reply body to read.
         */
        @POST("v4/plus/patientrtm/patient_interaction")
        TypedMarker<Void> sendRtmInteraction(@Body final RtmInteraction interaction);

        /**
         * Shares its path with getRtmSurvey: GET reads the survey, and POST submits the
         * RtmSurveyPost answers.
         */
        @POST("v4/plus/patientrtm/survey")
        TypedMarker<Void> sendRtmSurvey(@Body final RtmSurveyPost surveyData);
    }

    /**
     * Retrofit.create returns a new proxy on each call. All paths above resolve against this host,
     * unless the system property hep.api.url names another base URL (ending in '/'); then
     * hep.api.insecure=true lets it use a certificate of its own (a local test server).
     */
    public static ServiceConnector create() {
        // Read on every create() call, so changing the property only affects connectors created
        // afterwards.
        String url = System.getProperty("hep.api.url");
        // An unset or empty property falls through to the fixed host below.
        if (url != null && !url.isEmpty()) {
            // Boolean.getBoolean is true only when hep.api.insecure equals "true" ignoring case;
            // request logging is fixed at NONE on this path.
            return getRetrofit(url, Boolean.getBoolean("hep.api.insecure"), HttpLoggingInterceptor.Level.NONE).create(ServiceConnector.class);
        }
        // The one-argument getRetrofit overload leaves the remaining client settings to
        // CoreService's defaults.
        return getRetrofit("https://api.medbridgeeducation.com").create(ServiceConnector.class);
    }
}
