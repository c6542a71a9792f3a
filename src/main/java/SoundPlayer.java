import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * The SoundPlayer class is a simple class that plays a file using Java Sound.
 */
final class SoundPlayer {

	// Clip pool and current clip index
	private Clip[] clips;
	private int currentIndex;

	// Dummy constructor
	SoundPlayer() {

	}

	// Constructs a player for the given sound resource
	SoundPlayer(String soundPath) {

		// Attempt to load the audio file
		loadClips(soundPath);
	}

	// Attempts to load the audio file
	private void loadClips(String soundPath) {

		// Attempt to load
		try {

			// Allocate the clips
			clips = new Clip[5];

			// Each slot opens its own stream and line, so up to five plays can overlap.
			// getResource resolves soundPath against this class's package unless it starts with
			// '/'.
			for (int i = 0; i < 5; i++) {

				// Load audio file; the stream is closed when the slot is done, or fails
				try (AudioInputStream soundStream = AudioSystem.getAudioInputStream(getClass().getResource(soundPath))) {

					// Generate info
					DataLine.Info info = new DataLine.Info(Clip.class, soundStream.getFormat());

					// Attempt to load clip
					clips[i] = (Clip) AudioSystem.getLine(info);
					clips[i].open(soundStream);
				}
			}

		} catch (Exception error) {

			// Print stack trace
			error.printStackTrace();
		}
	}

	// Starts the audio clip
	final void play() {

		// Advance to the next clip
		currentIndex = (currentIndex + 1) % 5;

		// A slot whose clip failed to load stays silent
		if (clips[currentIndex] == null)
			return;

		// Stop and rewind the clip
		clips[currentIndex].stop();
		// Rewinding lets a slot still sounding from five plays ago restart. currentIndex starts at
		// 0, so the first play uses slot 1.
		clips[currentIndex].setFramePosition(0);

		// Start the clip
		clips[currentIndex].start();
	}
}
