/*
 * Runs one HTTP request on an AsyncTask worker and leaves the reply in GameView.serverReply.
 * doInBackground passes its parameters to requestUrl, which builds the address from game.baseUrl
 * and the endpoint for the static GameView.requestType, sends a body for types 7 and 12, and reads
 * the reply in a way chosen by that same type. requestType is read throughout, so it must not
 * change until the task ends.
 */
package com.melnetix.nakedking2free;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlRequestTask extends AsyncTask {

    final MyGame game;
    
    public UrlRequestTask (MyGame g) {
        super();
        game = g;
    }
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String requestUrl (String... variableValues) {
        StringBuilder response = new StringBuilder();
    	  
		String urlPrefix = game.baseUrl;
		String urlString = null;
		
		// Types 3, 4 and 9 send no query; every other type needs at least three values, and each
		// non-null one is appended, the first after ? and the rest after &.
		if ((GameView.requestType == 4) || (GameView.requestType == 9) || (GameView.requestType == 3)) {
			urlString = urlPrefix + GameDataTables.endpointScripts[GameView.requestType];
		} else {
			urlString = urlPrefix + GameDataTables.endpointScripts[GameView.requestType];
			if (variableValues[0] != null) 
				urlString += "?" + variableValues[0];
			if (variableValues[1] != null)
				urlString += "&" + variableValues[1];
			if (variableValues[2] != null)
				urlString += "&" + variableValues[2];
		}
		
		MMain.logMessage("URL :" + urlString);
		
		try {
		    URL url = new URL(urlString);
		    HttpURLConnection urlConnection =  (HttpURLConnection)url.openConnection();
	    	if (urlConnection != null) {
	    		// Types 7 and 12 write game.requestBody() before the response is read; the other
	    		// types only set a 10 second connect timeout and turn caching off.
	    		if ((GameView.requestType != 7) && (GameView.requestType != 12)) {
			    	urlConnection.setConnectTimeout(10000);
			    	urlConnection.setUseCaches(false);
	    		} else {
		            urlConnection.setDoOutput(true);
		            OutputStream os = urlConnection.getOutputStream ();
		            os.write (game.requestBody ());
		            os.close ();
	    		}

		    	// On a non-200 reply or an exception, serverReply keeps its earlier value, which
		    	// is then logged and returned.
		    	if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    		// Types 3, 4 and 9 keep line breaks, type 14 only drains the reply, types 2,
		    		// 8, 10 and 13 join lines without breaks, and any other type keeps just the
		    		// first line.
		    		if ((GameView.requestType == 4) || (GameView.requestType == 3)|| (GameView.requestType == 9)) {
		    			String line;
				  		while ((line = reader.readLine()) != null)
				  			response.append(line + '\n');
				  		GameView.serverReply = response.toString().trim();
		    		} else if (GameView.requestType == 14) {
				  		while ((reader.readLine()) != null)
				  			{}
		    		} else if ((GameView.requestType == 2) || (GameView.requestType == 8) || (GameView.requestType == 13) || (GameView.requestType == 10)) {
		    			String line;
				  		while ((line = reader.readLine()) != null)
				  			response.append(line);
				  		GameView.serverReply = response.toString().trim();
		    		} else {
		    			GameView.serverReply = response.append(reader.readLine()).toString().trim();
		    		}
			  		reader.close();
		    	}
		    	
		    	urlConnection.disconnect();
	    	}
		} catch(Exception e) {
		    System.out.println(e);
		}
		
		MMain.logMessage(GameDataTables.endpointScripts[GameView.requestType] + " : TASK RESULT ============================" + GameView.serverReply);
	
		return GameView.serverReply;
    }

    @Override
    protected Object doInBackground(Object... params) {
    	return requestUrl((String[])params);
    }
}
