/*
 * Checks that the encoder singleton loads and that encode fails on values it cannot take: a cast
 * error for a plain object and a null-pointer error for null.
 */
package unnamed;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LockStateEncoderTest {
    /** Loading the encoder registers LockEvent under tag 1; it encodes no other value. */
    @Test
    public void encoderLoadsAndRefusesValuesItCannotEncode() {
        assertThrows(ClassCastException.class, () -> LockStateEncoder.INSTANCE.encode(new Object(), null));
        assertThrows(NullPointerException.class, () -> LockStateEncoder.INSTANCE.encode(null, null));
    }
}
