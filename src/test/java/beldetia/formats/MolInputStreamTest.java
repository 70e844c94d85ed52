/*
 * Checks that MolInputStream reads lines ended by CRLF, CR, LF or end of input, and that reset
 * followed by skip returns to an earlier byte offset counted from the mark.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MolInputStreamTest {

    @Test
    void readsLinesOfAnyEndingAndSeeksBackFromTheMark() throws Exception {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream("A\r\nBB\rC\nD".getBytes()));
        in.mark(Integer.MAX_VALUE);
        assertEquals("A", in.readLine());
        long pos = in.getFilePointer();
        // The pointer counts bytes: "A\r\n" is three bytes, so CRLF is consumed as a single line
        // ending.
        assertEquals(3, pos);
        assertEquals("BB", in.readLine());
        assertEquals("C", in.readLine());
        assertEquals("D", in.readLine());
        assertNull(in.readLine());

        in.reset();
        in.skip(pos);
        assertEquals(pos, in.getFilePointer());
        assertEquals("BB", in.readLine());
    }
}
