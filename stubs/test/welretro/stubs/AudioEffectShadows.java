/*
 * Stand-in for a device's audio effects under Robolectric, the app's host here. Robolectric's own
 * shadows give an Equalizer with no level range and no centre frequencies, and a BassBoost and a
 * Virtualizer without strength. These answer like a device: five bands, levels -1500..1500 mB,
 * strength supported; whatever is set is kept by ShadowAudioEffect and read back from there.
 * Registered with shadows= in robolectric.properties.
 */
package welretro.stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

public class AudioEffectShadows {
	private static final int[] CENTER_FREQ = { 60000, 230000, 910000, 3600000, 14000000 };

	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			ByteBuffer cKey = parameter.duplicate().order(ByteOrder.nativeOrder());
			int nParam = cKey.getInt(0);
			if( nParam == Equalizer.PARAM_LEVEL_RANGE ) {
				return value(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)));
			}
			if( nParam == Equalizer.PARAM_BAND_LEVEL && cKey.limit() == 8 ) {
				return value(AudioEffect.shortToByteArray((short) 0));
			}
			if( nParam == Equalizer.PARAM_CENTER_FREQ && cKey.limit() == 8 ) {
				return value(AudioEffect.intToByteArray(CENTER_FREQ[cKey.getInt(4)]));
			}
			return super.getDefaultParameter(parameter);
		}
	}

	@Implements(BassBoost.class)
	public static class DeviceBassBoost extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			return strength(parameter);
		}
	}

	@Implements(Virtualizer.class)
	public static class DeviceVirtualizer extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			return strength(parameter);
		}
	}

	// BassBoost and Virtualizer share these parameter numbers: strength supported, strength 0
	private static Optional<ByteBuffer> strength(ByteBuffer parameter) {
		switch( parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) ) {
			case BassBoost.PARAM_STRENGTH_SUPPORTED:
				return value(AudioEffect.intToByteArray(1));
			case BassBoost.PARAM_STRENGTH:
				return value(AudioEffect.shortToByteArray((short) 0));
			default:
				return Optional.empty();
		}
	}

	private static Optional<ByteBuffer> value(byte[] bytes) {
		return Optional.of(ByteBuffer.wrap(bytes));
	}
}
