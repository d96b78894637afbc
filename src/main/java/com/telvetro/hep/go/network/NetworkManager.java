/*
 * Wraps each backend call offered by HepService.ServiceConnector in an asynchronous method. Each
 * method builds the request, sometimes with a body or a query map, enqueues it, and later turns
 * the typed response into the value the caller's ApiCallback receives. Many methods go through the
 * inner ConversionNetworkCallbacks, which retries a failed call once by cloning both the call and
 * its handler, and which reports success through finish with a synthesized Response.
 * Fire-and-forget writes use a bare NetworkErrorHandler and give the caller nothing back. JWT
 * state lives in CoreService: getRoomJwt and verifySession store a token and signOut clears it.
 * The thread query builders and markThreadRead use the same entity codes, 1 paired with an episode
 * id and 2 paired with a program exercise id.
 */
package com.telvetro.hep.go.network;

import android.content.SharedPreferences;

import com.google.android.gms.dynamite.g;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.CoreService;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.core.network.TypedMarker;
import com.telvetro.hep.go.data.Achievements;
import com.telvetro.hep.go.data.AdherencePost;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.InteractionDay;
import com.telvetro.hep.go.data.InteractionHistory;
import com.telvetro.hep.go.data.PathologyCompletion;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.model.BrandResponse;
import com.telvetro.hep.go.model.Episode;
import com.telvetro.hep.go.model.EpisodeSummary;
import com.telvetro.hep.go.model.MessagingBody;
import com.telvetro.hep.go.model.NpsMetrics;
import com.telvetro.hep.go.model.NpsSurveyPostData;
import com.telvetro.hep.go.model.ProgramMessages;
import com.telvetro.hep.go.model.Video;
import com.telvetro.hep.go.network.json.CommunicationPreferences;
import com.telvetro.hep.go.network.json.CommunicationPreferencesPost;
import com.telvetro.hep.go.network.json.JsonBrandingResponse;
import com.telvetro.hep.go.network.json.PlaylistResponse;
import com.telvetro.hep.go.network.json.ProSurveyResponse;
import com.telvetro.hep.go.network.json.RegistrationResponse;
import com.telvetro.hep.go.network.json.RtmSurveyPost;
import com.telvetro.hep.go.network.json.RtmSurveyResponse;
import com.telvetro.hep.go.network.json.SecureSigninResponse;
import com.telvetro.hep.go.network.json.SessionInfo;
import com.telvetro.hep.go.network.json.SessionPatientInfo;
import com.telvetro.hep.go.network.json.VerifySessionResponse;
import com.telvetro.hep.go.network.json.VersionCheck;
import com.telvetro.hep.go.network.json.messaging.MessageThread;
import com.telvetro.hep.go.network.json.messaging.SendMessageData;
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
import com.telvetro.hep.go.network.json.v3.episodes.JsonProgram;
import com.telvetro.hep.go.network.json.v3.episodes.PathologyResource;
import com.telvetro.hep.go.network.json.v3.patients.Account;
import com.telvetro.hep.go.network.json.v3.patients.JsonVerifyPatient;
import com.telvetro.hep.go.network.json.v3.patients.PatientInfo;
import com.telvetro.hep.go.network.json.v3.patients.TokenType;
import com.telvetro.hep.go.network.json.v3.vidserver.JsonVideo;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Request methods return as soon as their call is enqueued, so a caller must never read a result
 * right after calling one; results arrive only through the callbacks passed in.
 */
@Instrumented
public class NetworkManager {
    private static final String TAG = g.i0("NetworkManager");
    /**
     * Supplies a fresh TypedMarker for every endpoint. Each method asks for a new call object on
     * every invocation, so two calls to the same method never share one request.
     */
    private HepService.ServiceConnector _connector;
    private SharedPreferences _prefs;
    private static final String ACCESS_TOKEN_PREFIX = "\"access_token\": \"";
    private static final int ACCESS_TOKEN_LENGTH = 8;
    private static final int OLD_VERSIONS_YES = 1;

    /**
     * Only stores its collaborators; no request is made until one of the public methods runs.
     */
    public NetworkManager(SharedPreferences prefs, HepService.ServiceConnector conn) {
        _prefs = prefs;
        _connector = conn;
    }

    /**
     * Uses a plain NetworkErrorHandler, so unlike ConversionNetworkCallbacks there is no automatic
     * retry. The caller gets success only after a non-empty JWT has been handed to
     * CoreService. A null response, a null body or an empty JWT is reported as
     * unauthenticated, so the caller never proceeds without a token. Both pass the response on:
     * the splash's ActivityResponseCallback takes it as non-null.
     */
    public void getRoomJwt(final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching jwt for anonymous telehealth");

        // Only success and unauthenticated are overridden here. Client, server, network and
        // unexpected errors are handled inside NetworkErrorHandler itself and are never passed on
        // to callbacks.
        NetworkErrorHandler cb = new NetworkErrorHandler<GetJwtResponse>() {
            @Override
            public void success(Response<GetJwtResponse> response) {
                // do not log access token!

                if (response != null && response.body() != null && !response.body().getJwt().isEmpty()) {
                    // The token is stored before success is reported, so any code run from
                    // callbacks.success already finds it set in CoreService.
                    CoreService.setJWT(response.body().getJwt());
                    callbacks.success(response);
                } else {
                    LogInstrumentation.w(TAG, "JWT MISSING!");
                    callbacks.unauthenticated(response);
                }
            }

            @Override
            public void unauthenticated(Response<?> response) {
                LogInstrumentation.e(TAG, "error getting anonymous JWT!");
                callbacks.unauthenticated(response);
            }
        };

        _connector.getRoomJwt().enqueue(cb);

    }

    public void getTelehealthMeetings(final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Getting sessions for logged in user");

        // The same call object is handed to the handler, so a failure can clone it for the single
        // retry.
        TypedMarker<List<TelehealthMeeting>> resp = _connector.getTelehealthMeetings();

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<List<TelehealthMeeting>,TelehealthMeeting>(resp,callbacks) {
            @Override
            public void success(Response<List<TelehealthMeeting>> response) {
                // Only the first meeting is kept. For a list of three meetings, index 0 is
                // finished and the other two are dropped. A null or empty list finishes with null,
                // so the caller's success must accept a null result.
                if (response.body() != null && response.body().size() > 0) {
                    finish(response.body().get(0));
                } else {
                    finish(null);
                }
            }
        };
        resp.enqueue(cb);
    }

    public void getSessionInfo(final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching session info");
        TypedMarker<SessionInfo> resp = _connector.getSessionInfo();

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SessionInfo,SessionPatientInfo>(resp,callbacks) {
            @Override
            public void success(Response<SessionInfo> response) {
                // A default instance is used so finish always gets a non-null object, even when
                // the session has no patient. When a patient is present, the two setters below
                // change that object from the response body itself.
                SessionPatientInfo temp = new SessionPatientInfo();
                if(response.body().getPatient() != null) {
                    temp = response.body().getPatient();
                }
                // The organization id and communication prompt sit at the top level of
                // SessionInfo. They are copied onto the patient object so the caller needs only
                // the one result.
                temp.setOrg_id(response.body().getOrganization_id());
                temp.setCommunication_prompt(response.body().getCommunication_prompt());
                finish(temp);
            }
        };
        resp.enqueue(cb);
    }

    public void getMeetingDetails(String meetingId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching meeting details for meetingId:" + meetingId);

        // Uses the same response type as the two join methods further down. The body is handed on
        // unchanged.
        TypedMarker<TelehealthJoinMeetingResponse> resp = _connector.getMeetingDetails(meetingId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<TelehealthJoinMeetingResponse,TelehealthJoinMeetingResponse>(resp,callbacks) {
            @Override
            public void success(Response<TelehealthJoinMeetingResponse> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }


    /**
     * Like the other single-object getters here, success forwards the body as is. A failure gets
     * one automatic retry before the caller hears about it.
     */
    public void getConsent(String meetingId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching consent for meetingId:" + meetingId);
        TypedMarker<ConsentResponse> call = _connector.getPatientConsent(meetingId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<ConsentResponse,ConsentResponse>(call,callbacks) {
            @Override
            public void success(Response<ConsentResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }

    public void getSurvey(String meetingId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching survey for meetingId:" + meetingId);

        TypedMarker<SurveyResponse> call = _connector.getSurvey(meetingId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SurveyResponse,SurveyResponse>(call,callbacks) {
            @Override
            public void success(Response<SurveyResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }

    /**
     * episodeId is only used to pick the resource. Whether a survey exists is left to the caller
     * to judge from the forwarded ProSurveyResponse.
     */
    public void getProSurvey(final long episodeId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Check for Pro Survey for episodeId:" + episodeId);

        TypedMarker<ProSurveyResponse> call = _connector.getProSurvey(episodeId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<ProSurveyResponse,ProSurveyResponse>(call,callbacks) {
            @Override
            public void success(Response<ProSurveyResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }

    public void getRtmSurvey(final long episodeId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Check for Rtm Survey for episodeId:" + episodeId);

        TypedMarker<RtmSurveyResponse> call = _connector.getRtmSurvey(episodeId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<RtmSurveyResponse,RtmSurveyResponse>(call,callbacks) {
            @Override
            public void success(Response<RtmSurveyResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }

    public void getConsentDeniedReason(String meetingId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching consent denied message for meetingId:" + meetingId);

        TypedMarker<ConsentDeniedResponse> call = _connector.getConsentDeniedMessage(meetingId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<ConsentDeniedResponse,ConsentDeniedResponse>(call,callbacks) {
            @Override
            public void success(Response<ConsentDeniedResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }


    public void getAchievementsByEpisodeId(long episodeId, Date date, final ApiCallback callbacks) {
        // The date string is computed once here and reused for both endpoint variants, so a retry
        // sends the same date.
        String datePart = g.D(date);
        TypedMarker<Achievements> call;

        // An episodeId of 0 means no episode. In that case the episode-free achievements endpoint
        // is called with the same date string. Any non-zero id, negative ones included, selects
        // the by-episode endpoint.
        if (episodeId != 0) {
            LogInstrumentation.d(TAG, "Getting achievements for date=" + datePart + " by episodeId:" + episodeId);
            call = _connector.getAchievementsByEpisodeId(episodeId,datePart);
        } else {
            LogInstrumentation.d(TAG, "Getting achievements for date=" + datePart + " by episodeId:NONE");
            call = _connector.getAchievements(datePart);
        }


        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<Achievements,Achievements>(call,callbacks) {
            @Override
            public void success(Response<Achievements> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);

    }

    public void getSignedInEpisode(final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching Episode for Signed In User");
        TypedMarker<JsonEpisodeWithProgramResponse> call = _connector.getSignedInEpisode();

        // The raw episode JSON is wrapped in an Episode before delivery, so callers never see
        // JsonEpisodeWithProgramResponse.
        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<JsonEpisodeWithProgramResponse,Episode>(call,callbacks) {
            @Override
            public void success(Response<JsonEpisodeWithProgramResponse> response) {
                finish(new Episode(response.body()));
            }
        };
        call.enqueue(listener);
    }

    public void getEpisodeById(long episodeId, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching Episode by Id:" + episodeId);
        TypedMarker<JsonEpisodeWithProgramResponse> call = _connector.getEpisodeById(episodeId);

        // Same conversion as getSignedInEpisode, but the episode is chosen by id instead of by the
        // signed-in user.
        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<JsonEpisodeWithProgramResponse,Episode>(call,callbacks) {
            @Override
            public void success(Response<JsonEpisodeWithProgramResponse> response) {
                finish(new Episode(response.body()));
            }
        };
        call.enqueue(listener);
    }

    public void verifyPatient(String title, String prefName, String firstName, String middleName, String lastName,
                              String accessToken, PatientInfo.VerifyPatient verify, final ApiCallback callbacks) {

        LogInstrumentation.i(TAG, "Verify Patient info by Access Token");
        // All the name parts, the access token and the verify value are packed into one
        // PatientInfo, which becomes the request built by verifyPatient.
        final PatientInfo patient = new PatientInfo(title, prefName, firstName, middleName, lastName, accessToken, verify);
        final TypedMarker<JsonVerifyPatient> call = _connector.verifyPatient(patient);

        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<JsonVerifyPatient,JsonVerifyPatient>(call,callbacks){
            @Override
            public void success(Response<JsonVerifyPatient> response) {
                finish(response.body());
            }
        };
        call.enqueue(listener);
    }

    public void getPathologyResource(long programId, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Get resource for id #" + programId);
        final TypedMarker<PathologyResource> call = _connector.getResource(programId);

        // E is String here: only the pathology field of the resource reaches the caller and the
        // rest of PathologyResource is discarded.
        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<PathologyResource,String>(call, callbacks) {

            @Override
            public void success(Response<PathologyResource> response) {
                finish(response.body().pathology);
            }
        };
        call.enqueue(listener);
    }

    /**
     * Delivers the same pathology string as getPathologyResource, but the endpoint is keyed by
     * both program and episode. The log line prints only the program id.
     */
    public void getPathologyResourceByEpisode(final long programId, final long episodeId,final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Get resource for id #" + programId);
        final TypedMarker<PathologyResource> call = _connector.getResourceByEpisodeId(programId, episodeId);

        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<PathologyResource,String>(call, callbacks) {

            @Override
            public void success(Response<PathologyResource> response) {
                finish(response.body().pathology);
            }
        };
        call.enqueue(listener);

    }

    public void getTokenType(String mToken, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching Token Type by Code");
        // The code passed in is sent through getAccessToken, and the TokenType reply is forwarded
        // unchanged.
        TypedMarker<TokenType> call = _connector.getAccessToken(mToken);

        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<TokenType,TokenType>(call,callbacks) {
            @Override
            public void success(Response<TokenType> response) {
                finish(response.body());
            }
        };
        call.enqueue(listener);
    }


    public void joinTeleheathViaRoom(String roomId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "connect to telehealth VIA roomId=" + roomId);
        // Joining by room id and joining by meeting id reach different endpoints, but both deliver
        // a TelehealthJoinMeetingResponse unchanged.
        final TypedMarker<TelehealthJoinMeetingResponse> call = _connector.joinTelehealthRoom(roomId);

        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<TelehealthJoinMeetingResponse,TelehealthJoinMeetingResponse>(call, callbacks) {
            @Override
            public void success(Response<TelehealthJoinMeetingResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(listener);
    }

    public void joinTeleheathViaMeeting(String meetingId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "connect to telehealth VIA meetingId=" + meetingId);
        final TypedMarker<TelehealthJoinMeetingResponse> call = _connector.joinTelehealthMeeting(meetingId);

        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<TelehealthJoinMeetingResponse,TelehealthJoinMeetingResponse>(call, callbacks) {
            @Override
            public void success(Response<TelehealthJoinMeetingResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(listener);
    }


    /**
     * Fire-and-forget: there is no callback parameter, success only logs, and failures stay inside
     * NetworkErrorHandler. The caller cannot learn whether the survey arrived.
     */
    public void submitTelehealthSurvey(String id, TelehealthSurveyPost post) {
        LogInstrumentation.i(TAG, "sending telehealth survey for meetingId: " + id);
        final TypedMarker<Void> call = _connector.submitSurvey(id, post);

        NetworkErrorHandler<Void> listener = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
                LogInstrumentation.d(TAG, "success sending telehealth survey");
            }
        };
        call.enqueue(listener);

    }

    public void sendConsent(String meetingId, ConsentPostData postBody) {
        // postBody is read for the log before the request is built, so a null postBody throws here
        // instead of sending anything.
        LogInstrumentation.d(TAG, "Sending consent region id="+postBody.getLocationId());
        final TypedMarker<Void> call = _connector.postConsentRegion(meetingId, postBody);

        NetworkErrorHandler<Void> listener = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
                LogInstrumentation.d(TAG, "consent sent and got OK response");
            }
        };
        call.enqueue(listener);
    }

    public void getEpisodeList(final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching Episode List for Signed In User");
        TypedMarker<EpisodeListResponse> call = _connector.getEpisodeList();

        // The caller receives only the list of episode summaries from the response, not the
        // wrapper object.
        ConversionNetworkCallbacks listener = new ConversionNetworkCallbacks<EpisodeListResponse,List<EpisodeSummary>>(call,callbacks) {
            @Override
            public void success(Response<EpisodeListResponse> response) {
                finish(response.body().getEpisodes());
            }
        };

        call.enqueue(listener);
    }

    /**
     * Delegates cookie clearing to CoreService and leaves the stored JWT in place. signOut is the
     * method that clears the JWT.
     */
    public void clearCookies(){
        CoreService.clearCookies();
    }

    public void getPlaylist(final long programId, final ApiCallback callbacks) {
        // The date comes from the moment the method is called and is fixed in the request. It is
        // not recomputed if the call is retried later.
        String localTime = g.D(new Date());

        LogInstrumentation.d(TAG, "Getting required exercises for program=" + programId + " date=" + localTime );

        TypedMarker<PlaylistResponse> resp = _connector.getPlaylist(programId, localTime);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<PlaylistResponse,PlaylistResponse>(resp,callbacks){

            @Override
            public void success(Response<PlaylistResponse> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }

    public void getNextPageByEpisodeId(long episodeId, long exerciseId, long offset, final ApiCallback callbacks) {
            LogInstrumentation.d(TAG, "Getting next page of messages");
            // The paging query asks for a single thread, so the handler below expects at most one
            // item back.
            TypedMarker<ThreadsResponse> resp = _connector.getPageForThreadByEpisode(prepareQueryParamsForThreadPaging(episodeId, exerciseId, offset));
            ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<ThreadsResponse, MessageThread>(resp, callbacks) {
                @Override
                public void success(Response<ThreadsResponse> response) {
                    // A real thread is delivered only when there is exactly one item and its
                    // messages are non-null. Zero items, two or more items, or null messages all
                    // give an empty MessageThread, so the caller never gets null from this path.
                    if (response.body().getItems()!=null && response.body().getItems().size()==1 && response.body().getItems().get(0).getMessages() != null) {
                        LogInstrumentation.d(TAG, "got message thread.  size=" +response.body().getItems().get(0).getMessages().size());
                        finish(response.body().getItems().get(0));
                    } else {
                        LogInstrumentation.d(TAG, "list is empty or has more than one thread - return empty thread");
                        finish(new MessageThread());
                    }
                }
            };
            resp.enqueue(cb);
    }

    public void getThreadsList(long episodeId, ProgramManager programManager, final ApiCallback callbacks) {

        // Ids are collected in the order getAllExercises returns them. That order decides which
        // query slot, items[1] up to items[n], each exercise gets.
        ArrayList<Long> programExerciseIds = new ArrayList<>();
        for (Exercise exercise : programManager.getAllExercises()) {
            programExerciseIds.add(exercise.program_exercise_id);
        }

        LogInstrumentation.d(TAG, "Fetching threadsList for episode:" + episodeId + " with exercise count:" + programExerciseIds.size());

        TypedMarker<ThreadsResponse> resp = _connector.getMessageThreadsById(prepareQueryParamsForThreadsList(episodeId, programExerciseIds));

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<ThreadsResponse,ProgramMessages>(resp,callbacks){
            @Override
            public void success(Response<ThreadsResponse> response) {
                // The same ProgramManager that supplied the ids is passed to the conversion along
                // with the response body.
                finish(ProgramMessages.createFromJson(response.body(), programManager));
            }
        };
        resp.enqueue(cb);
    }


    public void sendMessage(final CharSequence text, long episodeId, long programExerciseId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Sending message");
        // The text and both ids are combined into one MessagingBody, which is the whole request
        // body.
        MessagingBody postBody = MessagingBody.createFromChars(text,episodeId, programExerciseId);

        TypedMarker<SendMessageResponse> resp = _connector.sendMessage(postBody);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SendMessageResponse,SendMessageData>(resp,callbacks){
            @Override
            public void success(Response<SendMessageResponse> response) {
                // The caller gets the data part of the reply, not the whole SendMessageResponse.
                finish(response.body().getData());
            }
        };
        resp.enqueue(cb);
    }

    public void markThreadRead(long programExerciseId, long episodeId) {
        int threadType;
        long typeId;
        // -2 marks the episode's direct message thread
        if (programExerciseId == -2L) {
            LogInstrumentation.d(TAG, "Marking episode thread as read:" + episodeId);
            threadType = 1;
            typeId = episodeId;
        } else {
            LogInstrumentation.d(TAG, "Marking exercise thread as read:" + programExerciseId);
            threadType = 2;
            typeId = programExerciseId;
        }

        // There is no callback: the caller is not told whether the read mark was stored.
        TypedMarker<Void> resp = _connector.markAsRead(threadType, typeId);

        NetworkErrorHandler<Void> cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
                LogInstrumentation.d(TAG, "marked as read");
            }
        };
        resp.enqueue(cb);
    }


    /**
     * The success handler is empty and there is no callback, so the result of saving the pathology
     * is never reported.
     */
    public void savePathology(final PathologyCompletion p) {
        // p is read for the log line before the request is made, so it must be non-null.
        LogInstrumentation.d(TAG, "Posting adherence for pathology id=" + p.getType_id());
        final TypedMarker<Void> call = _connector.savePathology(p);

        NetworkErrorHandler<Void> listener = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {

            }
        };
        call.enqueue(listener);
    }

    public void getPriorProgramVersions(long episodeId, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching All Episodes by Id:" + episodeId);
        // OLD_VERSIONS_YES, which is 1, is sent with the episode id to ask the endpoint for
        // earlier program versions as well.
        TypedMarker<JsonEpisodeWithProgramResponse> resp = _connector.getAllEpisodesById(episodeId, OLD_VERSIONS_YES);

        // Comparing rhs against lhs reverses the natural order, so the newest created_at comes
        // first. With programs created at t1 < t2 < t3, the sorted list is t3, t2, t1. Every
        // created_at must be non-null for compareTo to work.
        final Comparator<JsonProgram> programComparator = new Comparator<JsonProgram>() {
            @Override
            public int compare(JsonProgram lhs, JsonProgram rhs) {
                return rhs.created_at.compareTo(lhs.created_at);
            }
        };

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<JsonEpisodeWithProgramResponse,List<JsonProgram>>(resp,callbacks) {

            @Override
            public void success(Response<JsonEpisodeWithProgramResponse> response) {
                // The list from the response is sorted in place, and that same list object is what
                // the caller receives.
                List<JsonProgram> programs = response.body().getOldPrograms();
                // Sorting and logging are skipped for an empty list, because get(0) would throw on
                // one. An empty list is still finished as is.
                if (programs.size() > 0) {
                    Collections.sort(programs, programComparator);
                    LogInstrumentation.d(TAG, "getPriorProgramVersions: total:"+programs.size()
                            +" after sort:"+programs.get(0). created_at);
                }

                finish(programs);
            }
        };
        resp.enqueue(cb);
    }

    public void getVideoDetails(String vidId, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Fetching Video ID " + vidId);
        TypedMarker<JsonVideo> resp = _connector.getVideoDetails(vidId);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<JsonVideo,Video>(resp,callbacks){

            @Override
            public void success(Response<JsonVideo> response) {
                // The JsonVideo body is converted to a Video before delivery.
                finish(new Video(response.body()));
            }

        };
        resp.enqueue(cb);
    }

    /**
     * Fire-and-forget: the success handler does nothing and no callback is taken, so a failed
     * dismissal goes unnoticed by the caller.
     */
    public void dismissNps() {
        LogInstrumentation.i(TAG, "dismissing NPS rating prompt");
        TypedMarker<Void> resp = _connector.dismissNps();

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };
        resp.enqueue(cb);
    }

    /**
     * Only success reaches callbacks, with the raw Void response. Every failure kind stays inside
     * NetworkErrorHandler, so the caller is never told when accepting the terms fails, and no
     * retry is made.
     */
    public void acceptTerms(final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "logged in user accepting terms");
        TypedMarker<Void> resp = _connector.acceptTerms();

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
                callbacks.success(response);
            }
        };
        resp.enqueue(cb);
    }


    /**
     * There is no callback, so the caller cannot find out whether the survey was stored. Success
     * is only logged.
     */
    public void submitNps(NpsSurveyPostData surveyPostData) {
        LogInstrumentation.d(TAG, "Fetching NPS metrics");
        TypedMarker<Void> resp = _connector.submitNps(surveyPostData);

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
                LogInstrumentation.d(TAG, "NPS submitted");
            }
        };
        resp.enqueue(cb);
    }

    public void getNpsMetrics(final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Fetching NPS metrics");
        TypedMarker<JsonNpsMetrics> resp = _connector.getNpsMetrics();

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<JsonNpsMetrics,NpsMetrics>(resp,callbacks) {
            @Override
            public void success(Response<JsonNpsMetrics> response) {
                // The JSON metrics are turned into an NpsMetrics through its createFromJson
                // factory before reaching the caller.
                finish(NpsMetrics.createFromJson(response.body()));
            }
        };
        resp.enqueue(cb);

    }

    public void getBranding(String brand, final ApiCallback callbacks) {

        // The platform argument is always the literal "android". Only the brand name varies
        // between calls.
        TypedMarker<JsonBrandingResponse> resp = _connector.getBranding(brand, "android");

        ConversionNetworkCallbacks<JsonBrandingResponse,BrandResponse> cb = new ConversionNetworkCallbacks<JsonBrandingResponse,BrandResponse>(resp,callbacks) {
            @Override
            public void success(Response<JsonBrandingResponse> response) {
                // The caller receives the BrandResponse taken out of the JSON wrapper.
                finish(response.body().getBrandResponse());
            }
        };
        resp.enqueue(cb);
    }

    public void registerPushNotifications(String pnToken, String patientUuid, int orgId, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "Registering for Mb Push notifications, orgId=" + orgId
                +" patientUuid="+ patientUuid);

        // The push token, patient uuid and organization id are combined into one body for the
        // registration endpoint.
        PushNotificationPost body = new PushNotificationPost(pnToken, patientUuid, orgId);
        TypedMarker<PushNotificationResponse> resp = _connector.registerMbPushNotifications(body);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<PushNotificationResponse,PushNotificationResponse>(resp,callbacks) {
            @Override
            public void success(Response<PushNotificationResponse> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }

    public void setCommunicationPreferences(Long episodeId, CommunicationPreferences pref, final ApiCallback callbacks) {
        // pref is read for the log before the request is built, so a null pref throws here.
        LogInstrumentation.d(TAG, "sendCommunicationsConsent: text=" + pref.getText() + " email=" + pref.getEmail());

        // The preferences are wrapped in a CommunicationPreferencesPost for the request. The reply
        // has the same wrapper type and is unwrapped again on success.
        TypedMarker<CommunicationPreferencesPost> resp = _connector.setCommunicationPreferences(episodeId, new CommunicationPreferencesPost(pref));

        ConversionNetworkCallbacks<CommunicationPreferencesPost, CommunicationPreferences> cb = new ConversionNetworkCallbacks<CommunicationPreferencesPost,CommunicationPreferences>(resp,callbacks) {
            @Override
            public void success(Response<CommunicationPreferencesPost> response) {
                finish(response.body().getCommunication_preference());
            }
        };

        resp.enqueue(cb);
    }

    public void verifySession(final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "calling verifySession");

        TypedMarker<VerifySessionResponse> resp = _connector.verifySession();

        // callbacks may be null, and both overrides check for it. Only success and unauthenticated
        // are overridden, so other failure kinds never reach the caller.
        NetworkErrorHandler cb = new NetworkErrorHandler<VerifySessionResponse>() {
            @Override
            public void success(Response<VerifySessionResponse> response) {
                // The same null and empty checks as getRoomJwt guard this step. Unlike there, a
                // missing JWT only logs a warning and does not change what the caller is told.
                if (response != null && response.body() != null && !response.body().getJwt().isEmpty()) {
                    LogInstrumentation.d(TAG, "verifySession: success, set JWT");
                    CoreService.setJWT(response.body().getJwt());
                } else {
                    LogInstrumentation.w(TAG, "JWT MISSING!");
                }

                if (callbacks != null) {
                    // The caller gets success with a null response whether or not a JWT was
                    // stored. It must not read the response here.
                    callbacks.success(null);
                }
            }

            @Override
            public void unauthenticated(Response<?> response) {
                if (callbacks != null) {
                    callbacks.unauthenticated(response);
                }
            }
        };
        resp.enqueue(cb);
    }


    public void createAccount(String emailAddress, String unhashedPassword, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "Create account for " + emailAddress);
        // The Account is built from the email and the unhashed password exactly as given. The
        // RegistrationResponse is forwarded unchanged.
        Account account = new Account(emailAddress,unhashedPassword);
        TypedMarker<RegistrationResponse> resp = _connector.registerPatient(account);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<RegistrationResponse,RegistrationResponse>(resp,callbacks){
            @Override
            public void success(Response<RegistrationResponse> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }

    public void resetPassword(String emailAddress, final ApiCallback callbacks) {
        LogInstrumentation.i(TAG, "reset password for logged in user");
        // For a reset, the Account carries only the email address.
        Account account = new Account(emailAddress);
        TypedMarker<RegistrationResponse> resp = _connector.resetPassword(account);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<RegistrationResponse,RegistrationResponse>(resp,callbacks){
            @Override
            public void success(Response<RegistrationResponse> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }

    public void signOut() {
        // The JWT is cleared before the request is even enqueued. The local sign-out therefore
        // holds even when the server call fails, which is reported to no one.
        CoreService.clearJWT();
        LogInstrumentation.i(TAG, "signing user out");
        TypedMarker<Void> resp = _connector.signOut();

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };
        resp.enqueue(cb);
    }


    public void getInteractionsByEpisodeId(long episodeId, Date startDate, Date endDate, final ApiCallback callbacks) {
        // Both ends of the range go through the same g.D call, and each result is sent as its own
        // parameter.
        String startDatePart = g.D(startDate);
        String endDatePart = g.D(endDate);
        LogInstrumentation.d(TAG, "Getting interactions for FORMATTED date=" + startDatePart + " to " + endDatePart + " by episodeId:" + episodeId);

        TypedMarker<InteractionHistory> resp = _connector.getInteractionsByEpisodeId(episodeId, startDatePart, endDatePart);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<InteractionHistory,List<InteractionDay>>(resp,callbacks){
            @Override
            public void success(Response<InteractionHistory> response) {
                // The caller receives the day list returned by getSortedRange, not the
                // InteractionHistory itself.
                finish(response.body().getSortedRange());
            }
        };
        resp.enqueue(cb);
    }


    public void getStatsById(final Long episodeId, Date date, final ApiCallback callbacks) {

        String datePart = g.D(date);
        TypedMarker<List<AdherencePost>> call;

        // episodeId is a boxed Long and is unboxed for this comparison, so a null id throws
        // NullPointerException before any request is made. A value of 0 selects the adherence
        // endpoint that takes no episode.
        if (episodeId != 0) {
            LogInstrumentation.d(TAG, "Fetching adherence for logged in user, appending date=" + datePart +" episodeId:"+episodeId);
            call = _connector.getAdherenceById(episodeId,datePart);
        } else {
            LogInstrumentation.d(TAG, "Fetching adherence for logged in user, appending date=" + datePart +" episodeId:NONE");
            call = _connector.getAdherence(datePart);
        }


        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<List<AdherencePost>,List<AdherencePost>>(call,callbacks) {
            @Override
            public void success(Response<List<AdherencePost>> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);
    }

    public void sendAdherenceUpdate(AdherencePost record, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "PUTing Adherence");

        // Same handling as sendAdherence, but through the connector's sendAdherenceUpdate call.
        // The server's echoed AdherencePost is forwarded.
        TypedMarker<AdherencePost> resp = _connector.sendAdherenceUpdate(record);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<AdherencePost,AdherencePost>(resp,callbacks){
            @Override
            public void success(Response<AdherencePost> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }


    public void sendAdherence(AdherencePost record, final ApiCallback callbacks) {
        LogInstrumentation.d(TAG, "POSTing Adherence");

        // The AdherencePost the server sends back, not the record that was sent, is what the
        // caller receives.
        TypedMarker<AdherencePost> resp = _connector.sendAdherence(record);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<AdherencePost,AdherencePost>(resp,callbacks){
            @Override
            public void success(Response<AdherencePost> response) {
                finish(response.body());
            }
        };
        resp.enqueue(cb);
    }


    /**
     * interaction is read for the log, so it must be non-null. The empty success and the missing
     * callback leave the caller with no outcome.
     */
    @SuppressWarnings("unused")
    public void sendRtmInteraction(RtmInteraction interaction) {
        LogInstrumentation.d(TAG, "send Rtm interaction for episodeId="+interaction.getEpisode_id() + " interaction="+interaction.getInteraction_id());

        TypedMarker<Void> resp = _connector.sendRtmInteraction(interaction);

        NetworkErrorHandler<Void> cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };

        resp.enqueue(cb);
    }

    @SuppressWarnings("unused")
    public void sendRtmSurvey(RtmSurveyPost postBody) {
        // postBody is read for the log before the call is built. As with sendRtmInteraction, no
        // result is reported.
        LogInstrumentation.d(TAG, "send Rtm Survey for surveyId:"+postBody.getSurvey_instance_id());

        TypedMarker<Void> resp = _connector.sendRtmSurvey(postBody);

        NetworkErrorHandler<Void> cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };

        resp.enqueue(cb);
    }

    /**
     * All three secure sign-ins share the secureSignIn endpoint and differ only in the PostData
     * they build. Here it is the access token with the flag set to false.
     */
    public void secureHEPLiteSignIn (String accessToken, final ApiCallback callbacks){
        LogInstrumentation.d(TAG,"HEP Lite sign in");
        SecureSigninResponse.PostData postBody = new SecureSigninResponse.PostData(accessToken,Boolean.FALSE);
        TypedMarker<SecureSigninResponse> call = _connector.secureSignIn(postBody);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SecureSigninResponse,SecureSigninResponse>(call,callbacks){
            @Override
            public void success(Response<SecureSigninResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);
    }

    public void secureSSOSignIn (String accessToken, final ApiCallback callbacks){
        LogInstrumentation.d(TAG,"SSO sign in");
        // Same request as secureHEPLiteSignIn, except that the PostData flag is true.
        SecureSigninResponse.PostData postBody = new SecureSigninResponse.PostData(accessToken,Boolean.TRUE);
        TypedMarker<SecureSigninResponse> call = _connector.secureSignIn(postBody);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SecureSigninResponse,SecureSigninResponse>(call,callbacks){
            @Override
            public void success(Response<SecureSigninResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);
    }

    public void securePVSignIn (String email, String accessToken, final ApiCallback callbacks){
        LogInstrumentation.d(TAG,"Patient Version sign in for:"+email);
        // This variant uses the PostData constructor that takes an email with the access token,
        // instead of a token with a flag.
        SecureSigninResponse.PostData postBody = new SecureSigninResponse.PostData(email, accessToken);
        TypedMarker<SecureSigninResponse> call = _connector.secureSignIn(postBody);

        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<SecureSigninResponse,SecureSigninResponse>(call,callbacks){
            @Override
            public void success(Response<SecureSigninResponse> response) {
                finish(response.body());
            }
        };
        call.enqueue(cb);
    }

    public void checkVersion(final ApiCallback callbacks) {
        // The reply's supported status string is the only part delivered, so E is String.
        TypedMarker<VersionCheck> call = _connector.versionCheck();
        ConversionNetworkCallbacks cb = new ConversionNetworkCallbacks<VersionCheck,String>(call,callbacks) {
            @Override
            public void success(Response<VersionCheck> response) {
                finish(response.body().getSupportedStatus());
            }
        };
        call.enqueue(cb);
    }

    /**
     * Fire-and-forget notice for the meeting: the empty success handler and the missing callback
     * mean failures are not reported.
     */
    public void callStarted(String meetingId) {
        LogInstrumentation.d(TAG, "telehealth call started meetingid="+meetingId);
        TypedMarker<Void> resp = _connector.callStarted(meetingId);

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };
        resp.enqueue(cb);
    }

    /**
     * Same pattern as callStarted: nothing is reported back and there is no retry.
     */
    public void disconnectTelehealth(String meetingId) {
        LogInstrumentation.d(TAG, "disconnect telehealth meetingid="+meetingId);
        TypedMarker<Void> resp = _connector.disconnectTelehealth(meetingId);

        NetworkErrorHandler cb = new NetworkErrorHandler<Void>() {
            @Override
            public void success(Response<Void> response) {
            }
        };
        resp.enqueue(cb);
    }


    /**
     * Builds one query that asks for the latest message of the episode thread and of every
     * exercise thread. With episodeId 50 and ids [7, 9], it produces items[0] = type 1, id 50,
     * limit 1; items[1] = type 2, id 7, limit 1; items[2] = type 2, id 9, limit 1.
     */
    private Map<String,Long> prepareQueryParamsForThreadsList (long episodeId, List<Long> exerciseIds) {
        // LinkedHashMap keeps insertion order, so keys reach the connector in slot order, episode
        // first.
        Map<String,Long> query = new LinkedHashMap<>();

        LogInstrumentation.d(TAG, "prepareQueryParamsForThreadsList: episodeId="+episodeId + " exercise counts="+exerciseIds.size());

        // The value 1 is used both as the entity type of the episode thread and as the limit of
        // one message per thread.
        long one = 1L;
        //get episode thread
        query.put( "items[0][entity_type]" , one);
        query.put( "items[0][type_ids]" , episodeId);
        query.put( "items[0][limit]" , one);


        // Slot 0 is already taken by the episode thread, so exercise i uses slot i+1. A duplicated
        // exercise id gets its own slot, because the keys differ by index.
        for (int i = 0; i < exerciseIds.size(); i++) {
            StringBuilder exercisePrefix = new StringBuilder("items[");

            exercisePrefix.append(i+1);
            exercisePrefix.append("][entity_type]");

            query.put(exercisePrefix.toString() , 2L);

            // The builder is emptied before each new key. Without this, the next key would be
            // appended to the previous one.
            exercisePrefix.delete(0, exercisePrefix.length());
            exercisePrefix.append("items[");
            exercisePrefix.append(i+1);
            exercisePrefix.append("][type_ids]");
            query.put(exercisePrefix.toString(), exerciseIds.get(i));

            exercisePrefix.delete(0, exercisePrefix.length());
            exercisePrefix.append("items[");
            exercisePrefix.append(i+1);
            exercisePrefix.append("][limit]");
            query.put(exercisePrefix.toString(), one);
        }

        return query;
    }

    /**
     * Builds the query for one page of a single thread. With programExerciseId -2, episodeId 50
     * and offset 40, it produces items[0] = type 1, id 50, limit 20, offset 40. Any other exercise
     * id, such as 15, gives type 2, id 15, with the same limit and offset.
     */
    private Map<String, Long> prepareQueryParamsForThreadPaging(long episodeId, long programExerciseId, long offset) {
        Map<String, Long> query = new LinkedHashMap<>();
        // The page size is fixed at 20. The offset is passed through unchanged, so the caller
        // decides where each page starts.
        long maxMessages = 20;

        // -2 selects the episode's direct message thread
        if (programExerciseId == -2L) {
            LogInstrumentation.d(TAG, "prepareQueryParamsForThreadPaging: get direct message thread for episodeId:"+episodeId);

            query.put( "items[0][entity_type]" , 1L);
            query.put( "items[0][type_ids]" , episodeId);
            query.put( "items[0][limit]" , maxMessages);
            query.put( "items[0][offset]" , offset);

        } else {
            LogInstrumentation.d(TAG, "prepareQueryParamsForThreadPaging: get exercise message thread for programExerciseId:"+programExerciseId);

            query.put( "items[0][entity_type]" , 2L);
            query.put( "items[0][type_ids]" , programExerciseId);
            query.put( "items[0][limit]" , maxMessages);
            query.put( "items[0][offset]" , offset);
        }

        return query;
    }

    /**
     * An inner, non-static class, so each handler holds a reference to its NetworkManager. T is
     * the type the call decodes and E is the type the caller receives. Each subclass converts T to
     * E in success and calls finish. Every failure method either retries once or passes the
     * failure on.
     */
    @Instrumented
    public abstract class ConversionNetworkCallbacks<T,E> implements  ApiCallback<T>,Cloneable {
        /**
         * This is the call the handler was enqueued on. It is kept so a failure can cloneCall a
         * fresh copy of the same request.
         */
        private final TypedMarker<T> _origRequest;
        /**
         * This receives both the converted success from finish and any failure once retries are
         * used up. It is shared with every clone.
         */
        private final ApiCallback _passthru;
        /**
         * _self is used by the failure handlers as the source for clone. A shallow clone copies
         * this field too, so a copy's _self still points at the instance it was cloned from.
         */
        @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
        private ConversionNetworkCallbacks<T, E> _self = this;
        /**
         * Set to true on construction. Clones made for a retry set it to false, which caps each
         * request at two attempts: the original and one retry.
         */
        private boolean _allowRetries;

        public ConversionNetworkCallbacks(TypedMarker<T> oldCall, ApiCallback cb) {
            _origRequest = oldCall;
            _passthru = cb;
            _allowRetries = true;
        }

        /**
         * An override that never calls finish leaves the caller's success uncalled.
         */
        abstract public void success(Response<T> response);

        /**
         * if retries allowed, assume failure was transient and try again
         */
        @Override
        public void unauthenticated(Response<?> response) {
            // Trace: the first handler fails with retries allowed, so a cloned call is enqueued
            // with a clone of this handler that has retries off. If that attempt also fails, the
            // clone reaches the else branch and the caller hears about it. The first failure is
            // never reported.
            if (_allowRetries == true) {
                TypedMarker<T> call = _origRequest.cloneCall();
                call.enqueue(_self.clone(false));
            } else {
                _passthru.unauthenticated(response);
            }
        }

        @Override
        public void clientError(Response<?> response) {
            // Every failure method uses the same retry rule. The caller only sees the failure kind
            // from the second attempt, so a client error the first time can reach the caller as a
            // network error the second time.
            if (_allowRetries == true) {
                TypedMarker<T> call = _origRequest.cloneCall();
                call.enqueue(_self.clone(false));
            } else {
                _passthru.clientError(response);
            }
        }

        @Override
        public void serverError(Response<?> response) {
            if (_allowRetries == true) {
                TypedMarker<T> call = _origRequest.cloneCall();
                call.enqueue(_self.clone(false));
            } else {
                _passthru.serverError(response);
            }
        }

        @Override
        public void networkError(IOException e) {
            // An IOException on the first attempt starts the retry even for failures that happen
            // before any response arrives.
            if (_allowRetries == true) {
                TypedMarker<T> call = _origRequest.cloneCall();
                call.enqueue(_self.clone(false));
            } else {
                _passthru.networkError(e);
            }
        }

        @Override
        public void unexpectedError(Throwable t) {
            if (_allowRetries == true) {
                TypedMarker<T> call = _origRequest.cloneCall();
                call.enqueue(_self.clone(false));
            } else {
                _passthru.unexpectedError(t);
            }
        }

        /**
         * Returns this so clone can set the flag and return the copy in one expression.
         */
        public ConversionNetworkCallbacks<T, E> setAllowRetries(boolean allowRetries) {
            _allowRetries = allowRetries;
            return this;
        }

        /**
         * The retry handlers pass false here, so a copy made for a retry never retries again.
         */
        public ConversionNetworkCallbacks<T, E> clone(boolean allowRetries) {
            ConversionNetworkCallbacks<T, E> copy;
            try {
                // Object.clone works here because the class implements Cloneable. The copy keeps
                // the runtime class of the anonymous subclass, so its success override is kept,
                // and it shares _origRequest and _passthru with the original.
                Object onlyCopy = super.clone();
                if (onlyCopy instanceof ConversionNetworkCallbacks) {
                    copy = (ConversionNetworkCallbacks<T, E>) onlyCopy;
                    return copy.setAllowRetries(allowRetries);
                } else {
                    return null;
                }
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }

        /**
         * Response.success builds a 200 OK response with result as its body, so the caller sees
         * body() equal to result, which may be null.
         */
        public void finish(E result) {
            _passthru.success(Response.success(result));
        }

    }

}
