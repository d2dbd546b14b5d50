package com.melnetix.android.googlePlay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 게임 액티비티의 기본 클래스이다. 이 클래스는 모든 Game 액티비티에
 * 사용되는 Google Play 게임 서비스 라이브러리에 일반적인 로직을 포함시킨다.
 *
 * 이 클래스를 반드시 사용해야 하는 것은 아니지만, 당신의 액티비티가 클래스를 상속받는다면
 * Google Play 게임 서비스 라이브러리를 위한 설정 코드를 작성할 필요가 없어지기 때문에 당신은
 * getApiClient(), showAlert(), unlockAchievement()와
 * 자주 사용되는 게임 유틸리티 메서드를 액세스할 수 있다.
 */

public abstract class BaseGameActivity extends FragmentActivity implements GameHelperListener {

	// FOR DEBUGGING
	private static final String TAG = "BaseGameActivity";
	
	// 액티비티 요청 코드
	private static final int REQUEST_SIGN_IN = 1;
	private static final int REQUEST_LEADERBOARD = 2;
	private static final int REQUEST_ACHIEVEMENTS = 3;
	
	public static final int REQUEST_SEND_TYPE = 4;
	
	public static final int GIFT_SEND_TYPE = 1;
	public static final int WISH_SEND_TYPE = 2;
	
	// getSendIntent()에 전달되는 요청의 유효 기간(일)
	private static final int REQUEST_LIFETIME_DAYS = 7;
	public static final int GIFT_MAX_ID = 7;
	
	protected GameHelper helper;	// GameHelper 인스턴스
	
	// 응용 프로그램의 클라이언트 모드
	protected int clientMode = 1;
	protected boolean debugLogEnabled = false;
	
	private Bitmap cachedBitmap = null;
	
	private void acceptRequests(ArrayList<GameRequest> requests) {
		ArrayList<String> requestIds = new ArrayList<String>();
		GoogleApiClient apiClient = getApiClient();
		HashMap<String, GameRequest> requestsById = new HashMap<String, GameRequest>();
 
		for (GameRequest request : requests) {
				String requestId = request.getRequestId();
 
				// add request id to list
				requestIds.add(requestId);
 
				// create map id->request
				requestsById.put(requestId, request);
 
				Log.d(TAG, "Processing request " + requestId);
		}
		
		// All ids go in a single call, and the result is ignored.
		Games.Requests.acceptRequests(apiClient, requestIds).setResultCallback(
		    new ResultCallback<Requests.UpdateRequestsResult>() {
		    	
		        @Override
		        public void onResult(Requests.UpdateRequestsResult result) {
		        }
		});
	}
	
	/**
	 * A null list shows nothing. The positive button accepts every listed request in one batch,
	 * and the negative one only closes the dialog, leaving the requests pending.
	 */
	private void promptAcceptRequests(final ArrayList<GameRequest> requests) {
		if (requests != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(buildRequestMessage(requests)).setPositiveButton("Absolutely!",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							acceptRequests(requests);
						}
					}).setNegativeButton("No thanks",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// just dismiss the dialog
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * For an empty list, a fixed text is returned. With one request only the sender's name is
	 * used, and the per-line buffer is used only for two or more.
	 */
	private String buildRequestMessage(ArrayList<GameRequest> requests) {
		// we got some requests. Let's form a string describing them
		StringBuffer buf = new StringBuffer();
		String friendName;
		for (GameRequest r : requests) {
			friendName = r.getSender().getDisplayName();
			buf.append("  \ufffd A ").append(r.getType() == GameRequest.TYPE_GIFT ? "gift" : "game request");
			buf.append(" from ").append(friendName).append("\n");
		}
 
		// put it all together
		if (requests.size() == 0)
			return "You have no requests to accept.";
		else if (requests.size() == 1)
			return "Do you want to accept this request from " + requests.get(0).getSender().getDisplayName() + "?";
		else {
			buf.insert(0, "Do you want to accept the following requests?\n\n");
			return buf.toString();
		}
	}
	
	// 애플리케이션에 대한 GameRequest들을 읽는다.
	private void loadRequests() {
		Games.Requests.loadRequests(getApiClient(), 0, 65535, 0).setResultCallback(requestsCallback);
	}
	
	// Listener used to load all outstanding game requests
	private final ResultCallback<Requests.LoadRequestsResult> requestsCallback = new ResultCallback<Requests.LoadRequestsResult>() {

		@Override
		public void onResult(Requests.LoadRequestsResult result) {
			ArrayList<GameRequest> requests = new ArrayList<GameRequest>();
			// Only gift-type requests are collected. freeze() makes copies that stay usable after
			// buffer.release(), so the buffer can be released right after the loop.
			GameRequestBuffer buffer = result.getRequests(GameRequest.TYPE_GIFT);
			if (buffer != null) {
				for (GameRequest request : buffer) {
					requests.add(request.freeze());
				}
				buffer.release();
			}
			
			// do we have requests?
			if (requests.size() > 0) {
				// yes, process them.
				promptAcceptRequests(requests);
			}
		}
	};
	
	protected BaseGameActivity() {
		
	}
	
	/**
	 * clientMode must be set before the helper is built, since getHelper reads it only at
	 * creation.
	 */
	protected BaseGameActivity(int clientMode) {
		super();
		setClientMode(clientMode);
	}
	
	/**
	 * Google 게임 API 핸들러를 반환한다.
	 * @return GameHelper 인스턴스
	 */
	public GameHelper getHelper() {
		// GameHelper 클래스의 인스턴스 객체가 아직 생성되지 않았다.
		if(helper == null) {
			// 초기화
			helper = new GameHelper(this, clientMode);
			// The stored flag is applied here, so enableDebugLog called before the helper exists
			// still takes effect.
			helper.enableDebugLog(debugLogEnabled);
		}
		
		return helper;
	}
	
	/**
     * 클라이언트 모드를 설정한다.
     * @param clientMode 사용하고 싶은 응용 프로그램의 클라이언트 모드
     */
    protected void setClientMode(int clientMode) {
        this.clientMode = clientMode;
    }
	
	/**
	 * 사용자가 게임에 로그인을 했다면
	 * 선물을 선택할 수 있는 네이티브 UI를 표시한다.
	 * @param requestType 보낼 요청의 종류
	 * @param bmp 요청과 함께 표시될 이미지
	 */
	protected void sendGiftIntent(int requestType, Bitmap bmp) {
		// Does nothing unless signed in. An unknown id returns without opening any screen.
		if(getHelper().isSignedIn()) {
			GoogleApiClient apiClient = getApiClient();
			
			if(!apiClient.isConnected()) {
				Log.i("BaseGameActivity", "Failed to show send intent, Google API client isn't connected!");
			} else {
				// 선물 항목과 함께 표시될 메시지를 지정한다.
				String message;
				int requestCode;
				
				switch(requestType) {
				case GIFT_SEND_TYPE:
					message = "선물 드릴께요~";
					requestCode = 2;
					break;
				case WISH_SEND_TYPE:
					message = "선물 구해요!!!";
					requestCode = 3;
					break;
				default:
					return;
				}
				
				// REQUEST_LIFETIME_DAYS (7) fills the request-lifetime argument of getSendIntent, so
				// requests expire after 7 days.
				startActivityForResult(Games.Requests.getSendIntent(apiClient, requestType, "".getBytes(), REQUEST_LIFETIME_DAYS, bmp, message), requestCode);
			}
		}
	} 
	
    /**
     * Requests a connection on every call. Callers that need a live connection still check
     * isConnected(), as sendGiftIntent does. helper must already exist, which is true after
     * onCreate.
     */
    protected GoogleApiClient getApiClient() {
        helper.getGoogleApiClient().connect();
        return helper.getGoogleApiClient();
    }
	
	/**
     * 로그인에 성공했을 때 호출된다. 필요하면 하위 클래스에서 오버라이딩한다.
     */
    @Override
    public void onSignInSucceeded(Bundle connectionHint) {}
	
	/**
     * Called when a sign-in fails. Override in a subclass if needed.
     */
    @Override
    public void onSignInFailed() {}
	
	/**
	 * Show an alert with 'message' in a modal dialog.
	 * @param message 대화창에 표시되는 메시지
	 */
	protected void showAlert(String message) {
		// Uses the helper field directly, so like the other wrappers below it requires onCreate to
		// have run first.
		helper.buildAlert(message).show();
	}
    
	/**
     * 주어진 레더보드에 score를 제출한다. 그런 다음 레더보드를 표시한다.
     * @param leaderboardId 점수를 제출하기 위한 레더보드 ID
     * @param score            레더보드에 제출할 값
     */
    protected void submitScoreAndShowLeaderboard(String leaderboardId, int score) {
        // submit score 
    	Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);

    	// show leaderboard
    	startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
    			leaderboardId), 0);
    }
	
	/**
	 * 임의로 타이틀이 지정된 경보를 표시한다.
	 * @param title 경보 타이틀
	 * @param message 메시지 경보
	 */
	protected void showAlertWithTitle(String title, String message) {
		helper.buildAlert(title, message).show();
	}
	
	/**
	 * 내부 디버깅 메시지를 활성혹은 비활성화 시킨다.
	 * 
	 * 디버그 로깅은 기본적으로 비활성화 시켜 두었다. 
	 * @param enabled 내부 디버그 로그를 가능하게 할 때 true이며, 비활성화시킬 때 false
	 */
	protected void enableDebugLog(boolean enabled) {
		// Stored so that a helper created later picks it up.
		debugLogEnabled = enabled;
		if(helper != null)
			helper.enableDebugLog(enabled);
	}
	
	/**
	 * 내부 디버깅 메시지를 활성혹은 비활성화 시킨다.
	 * 
	 * @param enabled 내부 디버그 로그를 가능하게 할 때 true이며, 비활성화시킬 때 false
	 * @param tag 사용되지 않는다
	 */
	@Deprecated
	protected void enableDebugLog(boolean enabled, String tag) {
		Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use " +
				"enableDebugLog(boolean)");
		// The tag argument is ignored.
		enableDebugLog(enabled);
	}
    
    /**
     * 업적의 잠금을 해제한다.
     * @param achievementId 해제할 업적 ID
     */
    protected void unlockAchievement(String achievementId) {
        Games.Achievements.unlock(getApiClient(), achievementId);
    }
    
    /**
     * 사용자가 게임에 로그인했는지 확인할 때 이 함수를 이용한다.
     */
    protected boolean isSignedIn() {
        return helper.isSignedIn();
    }
    
    /**
     * 사용자가 로그인 버튼을 클릭할 때 호출된다.
     */
    protected void beginUserInitiatedSignIn() {
        helper.beginUserInitiatedSignIn();
    }
    
    /**
     * 사용자가 로그아웃 버튼을 클릭할 때 호출된다.
     */
    protected void signOut() {
        helper.signOut();
    }
    
    /**
     * 모든 레더보드를 나타낸다.
     */
    protected void showLeaderboards() {
        helper.showLeaderboards();
    }
    
    /**
     * Invitation 수신자를 나타낸다.
     */
    protected String getInvitationId() {
        return helper.getInvitationId();
    }
    
    /**
     * 로그인 프롬프트를 닫는다.
     */
    protected void dismissSignInPrompt() {
        helper.dismissSignInPrompt();
    }
	
	/**
     * 로그인 오류가 있었는지 나타낸다.
     */
    protected boolean hasSignInError() {
        return helper.hasSignInError();
    }
    
    /**
     * 로그인 상태의 상세 정보를 나타낸다. 
     * @return GameHelper#getSignInState()
     */
    protected GameStateInfo getSignInState() {
        return helper.getSignInState();
    }
    
    /**
     * 모든 업적의 상태(성취, 미성취)를 표시한다.
     */
    protected void showAchievements() {
        startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 1);
    }	
	
    // to handle completed requests
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Every result, including those from the leaderboard and achievement screens, is passed to
		// the helper.
		super.onActivityResult(requestCode, responseCode, intent);
		helper.handleActivityResult(requestCode, responseCode, intent);
	}
    
	// onCreate(Bundle)을 상속받은 클래스의 경우 먼저 실행시켜줘야 한다.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(helper == null)
			helper = getHelper();
		// Sign-in callbacks such as onSignInSucceeded are delivered to this activity.
		helper.setListener(this);
	}
		
	// onStart()를 상속받은 클래스의 경우 먼저 실행시켜줘야 한다.
	@Override
	protected void onStart() {
		super.onStart();
		// Points the helper at this instance each time the activity starts.
		helper.onStart(this);
	}
		
	// onStop()을 상속받은 클래스의 경우 먼저 실행시켜줘야 한다.
	@Override
	protected void onStop() {
		super.onStop();
		helper.onStop();
	}
}
