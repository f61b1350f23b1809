package com.velledex.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlacklistRequestTest {

    @Test
    public void requestIdAndPermanentAreOptional() {
        BlacklistRequest pending = BlacklistRequest.parse("www.example.com,7,true");
        assertEquals("www.example.com", pending.domain);
        assertEquals(Integer.valueOf(7), pending.requestId);
        assertTrue(pending.permanent);

        BlacklistRequest wholeDomain = BlacklistRequest.parse("example.com,,false");
        assertEquals("example.com", wholeDomain.domain);
        assertNull(wholeDomain.requestId);
        assertNull(BlacklistRequest.parse("example.com").requestId);
        assertFalse(BlacklistRequest.parse("example.com").permanent);
    }
}
