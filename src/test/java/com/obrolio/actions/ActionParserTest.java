/*
 * Checks how ActionParser.parseActions turns action text into TreeNode lists by comparing keys,
 * values, titles and the children, siblings and parents of the returned nodes. A nested segment
 * keeps its inner text as its value and can be parsed again with its own node as parent. An if
 * segment is split into conditions, then-actions and else-actions.
 */
package com.obrolio.actions;

import static org.junit.Assert.assertEquals;

import com.obrolio.actions.model.TreeNode;
import com.obrolio.storage.StorageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionParserTest {

    /**
     * Parent node passed to every top-level parse here.
     */
    private static final TreeNode ROOT = new TreeNode("gn:act_setClick", "");

    /**
     * Flattens nodes to "key=value" strings so a whole list is checked with one assertEquals.
     */
    private static List<String> pairs(List<TreeNode> nodes) {
        List<String> pairs = new ArrayList<>();
        for (TreeNode node : nodes) pairs.add(node.getKey() + "=" + node.getValue());
        return pairs;
    }

    @Test
    public void segmentsSplitAtTheirOuterBracketsAndKeepNestedActions() {
        // The newline and spaces between segments are skipped, and commas and parentheses inside
        // brackets stay in the value. "[gn:act_b|2]", with its bar inside one bracket, still gives
        // b=2.
        assertEquals(List.of("gn:act_a=x,@+id/list(0)(name)", "gn:act_b=2"),
                pairs(ActionParser.parseActions("[gn:act_a]|[x,@+id/list(0)(name)]\n  [gn:act_b|2]", ROOT)));

        List<TreeNode> outer = ActionParser.parseActions("[gn:act_set1]|[[gn:act_a]|[1][gn:act_b]|[]]", ROOT);
        assertEquals(List.of("gn:act_set1=[gn:act_a]|[1][gn:act_b]|[]"), pairs(outer));
        // Parsing the kept text again gives the two inner actions, and the empty brackets give an
        // empty value.
        assertEquals(List.of("gn:act_a=1", "gn:act_b="), pairs(ActionParser.parseActions(outer.get(0).getValue(), outer.get(0))));
    }

    @Test
    public void ifSplitsConditionsThenAndElseAndLettersTheConditions() {
        TreeNode ifNode = ActionParser.parseActions("[gn:act_if]|[([gn:act_c1]|[@+id/a(1)(x)]**[gn:act_c2]|[b--c])||"
                + "[gn:act_if]|[[gn:act_c3]|[3]--[gn:act_t3]|[]::[gn:act_e3]|[]]--[gn:act_if]|[[gn:act_c4]|[4]--::[gn:act_e4]|[]]"
                + "[gn:act_t]|[1]::[gn:act_e]|[2]]", ROOT).get(0);
        // Conditions are lettered in order and ** becomes &&: c1 is a, c2 is b, and the nested if
        // is c.
        assertEquals("(a&&b)||c", ifNode.getTitle());
        assertEquals(List.of("gn:act_c1=@+id/a(1)(x)", "gn:act_c2=b--c"), pairs(ifNode.getChildren().subList(0, 2)));
        // A nested if used as a condition keeps its then-actions in getSiblings and its
        // else-actions in getParents.
        assertEquals(List.of("gn:act_t3="), pairs(ifNode.getChildren().get(2).getSiblings()));
        assertEquals(List.of("gn:act_e3="), pairs(ifNode.getChildren().get(2).getParents()));
        // The outer then-part starts with an if whose "--" is followed at once by "::", so that
        // if's then-list is empty.
        assertEquals("gn:act_if", ifNode.getSiblings().get(0).getKey());
        assertEquals(List.of(), ifNode.getSiblings().get(0).getSiblings());
        assertEquals(List.of("gn:act_e4="), pairs(ifNode.getSiblings().get(0).getParents()));
        assertEquals(List.of("gn:act_t=1"), pairs(ifNode.getSiblings().subList(1, 2)));
        assertEquals(List.of("gn:act_e=2"), pairs(ifNode.getParents()));

        TreeNode five = ActionParser.parseActions("[gn:act_if]|[[c]|[1]**[c]|[2]**[c]|[3]**[c]|[4]||[c]|[5]--[t]|[]]", ROOT).get(0);
        // The fifth condition is lettered f, not e, and with no "::" the else-list stays empty.
        assertEquals("a&&b&&c&&d||f", five.getTitle());
        assertEquals(List.of(), five.getParents());
    }

    @Test
    public void segmentsWithoutTheirBarOrWithDashesOnlyInsideBracketsAreRejected() {
        StorageHandler.getInstance(RuntimeEnvironment.getApplication());
        // Text before the first bracket, an if with no bracketed body, and an if whose only "--"
        // lies inside a condition's brackets each give an empty list.
        assertEquals(List.of(), ActionParser.parseActions("x|[gn:act_a]", ROOT));
        assertEquals(List.of(), ActionParser.parseActions("x|[gn:act_if]", ROOT));
        assertEquals(List.of(), ActionParser.parseActions("[gn:act_if]|[[gn:act_c]|[a--b]]", ROOT));
    }
}
