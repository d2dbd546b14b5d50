// Stand-in for Google Play games services' GameRequestBuffer: the requests a load returned.
package com.google.android.gms.games.request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameRequestBuffer implements Iterable<GameRequest> {
	private final List<GameRequest> requests = new ArrayList<>();

	public Iterator<GameRequest> iterator() {
		return requests.iterator();
	}

	public void release() {
		requests.clear();
	}
}
