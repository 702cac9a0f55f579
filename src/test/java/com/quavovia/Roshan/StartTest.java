package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    // clear() makes the contacts tab (selected) and the second tab, and the third when setting 17 is 1.
    @Test
    public void tabsFollowSetting17() throws Exception {
        Session session = Phone.start("Setting-17: 0");
        assertEquals(2, session.tabs.items.size());
        assertEquals(1, session.tabs.getType(0));
        assertEquals(8, session.tabs.getType(1));
        assertEquals(0, session.tabs.selected);

        // A second start in the same JVM, with a new jad and a new session.
        session = Phone.start("Setting-17: 1");
        assertEquals(3, session.tabs.items.size());
        assertEquals(2, session.tabs.getType(2));
    }
}
