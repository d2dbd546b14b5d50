package com.melnetix.nakedking2free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start command (README): launches the game on a 1280x720 landscape display and follows a
 * script, one step a line: wait MS, tap X Y, key CODE, text WORDS, shot NAME, server off, # comment.
 * mvn -B -q test -Dtest=Play -Dplay.script=FILE (mvn test alone does not run it). Without a script
 * it waits 15 seconds and saves target/play/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("play.script");
		List<String> steps = script == null || script.isEmpty()
				? List.of("wait 15000", "shot start") : Files.readAllLines(Paths.get(script));
		GameHost host = new GameHost();
		for (String line : steps) {
			String step = line.trim();
			if (step.isEmpty() || step.startsWith("#")) {
				continue;
			}
			String[] words = step.split("\\s+", 2);
			String argument = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "wait":
				host.run(Long.parseLong(argument));
				break;
			case "tap":
				String[] xy = argument.split("\\s+");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				break;
			case "key":
				host.key(Integer.parseInt(argument));
				break;
			case "text":
				host.text(argument);
				break;
			case "server":
				// "server off" stops the game-server stand-in, so the requests after it time out.
				host.server.stop();
				break;
			case "shot":
				System.out.println("saved " + host.shot(argument));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println("[" + host.sceneName() + "] " + step);
		}
		host.stop();
	}
}
