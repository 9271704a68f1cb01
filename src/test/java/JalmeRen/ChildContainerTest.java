/*
 * Checks that cloning a ChildContainer copies its children and attributes, so adding to or
 * changing the copy leaves the original's single child and its attribute x unchanged.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChildContainerTest {
    @Test
    void cloneIsADeepCopy() throws Exception {
        ChildContainer original = new ChildContainer();
        Node child = QueryHolder.parse("SELECT a FROM t").getSelect();
        original.addChild(child);
        original.setAttribute("name", "x");
        ChildContainer copy = (ChildContainer) original.clone();
        copy.addChild(child);
        copy.setAttribute("name", "y");
        // The copy's first child is a new object with the same name t.
        assertNotSame(child, copy.getChildren().get(0));
        assertEquals("t", copy.getChildren().get(0).getName());
        assertEquals(1, original.getChildren().size());
        assertEquals("x", original.getAttribute("name"));
    }
}
