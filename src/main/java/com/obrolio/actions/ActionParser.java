package com.obrolio.actions;

import com.obrolio.R;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.layout.LayoutParser;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Action parser class helps parse string actions to tree node.
 */
public class ActionParser {

    private static final String TAG = "com.obrolio.a.a";

    /**
     * Parses an action string to a tree node.
     * Tree node holds data of sub actions such as key, value, children, siblings and parents.
     * @param actionString Action in string that will be parsed as tree nodes.
     * @param lastNode Parent node for new created tree nodes
     * @return Processed actions in List type
     */
    public static List<TreeNode> parseActions(String actionString, TreeNode lastNode) {
        // Splits the string into top-level "[key|value]" segments. A segment ends at the first "]"
        // that brings the depth back to 0 after a "|" was seen. For example, "[a|1][b|2]" gives
        // two nodes.
        List<TreeNode> actions = new ArrayList<>();

        // A null string yields an empty list. lastNode must not be null here, because its key is
        // logged.
        if (actionString == null) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "Action value is empty, skipping action:\n" + lastNode.getKey());
            return new ArrayList<>();
        }

        actionString = LayoutParser.normalizeActionString(actionString);

        // Unbalanced brackets show an error dialog and yield an empty list.
        if (!checkBrackets(actionString)) {
            return new ArrayList<>();
        }

        String cha = "";
        int nei = 0;
        int childStart = -1;
        int parentEnd = -1;
        int squareBracketDifference = 0;

        // Go through each character
        for (int i = 0; i < actionString.length(); i += 1) {
            // Check if current character is "["
            cha = actionString.substring(i, i + 1);
            if (cha.equals("[")) {
                squareBracketDifference += 1;

                // If this is first key bracket "[" then set  "childStart" to bracket position
                if (childStart == -1) {
                    childStart = i;
                }
            }

            // Check if current character is "]"
            else if (cha.equals("]")) {
                squareBracketDifference -= 1;

                // If a "|" was found and square bracket difference == 0 then the action ends here
                if (nei == 1 && squareBracketDifference == 0) {
                    parentEnd = i;
                }

            }

            // Check if current character is "|"
            else if (cha.equals("|")) {
                nei = 1;
            }

            // Parse values if it is parsable
            if (childStart != -1 && parentEnd != -1) {
                // The segment includes its outer brackets.
                String tree = actionString.substring(childStart, parentEnd + 1);

                // Starting positions has to be resetted
                childStart = -1;
                parentEnd = -1;
                nei = 0;

                // Parse file and add result to node
                TreeNode node = parseAction(tree, lastNode);

                // If action is invalid, cancel operation
                if (node == null) {
                    // One invalid segment discards the whole result, including the nodes already
                    // parsed.
                    DialogHelper.showErrorDialogForActivity(String.format(StringResources.getInstance().getString("@string/$msgBoxActionInvalid"), tree, actionString), R.drawable.indicator_input_error, "", false, true);
                    return new ArrayList<>();
                }

                // Add relationships to parent
                node.addSubNode(lastNode);

                // Add relationships to siblings
                if (node.getSiblings() != null) {
                    for (TreeNode sibling : node.getSiblings()) {
                        if (sibling != null) {
                            sibling.addSubNode(lastNode);
                        }
                    }
                }

                // Add relationships to parents
                if (node.getParents() != null) {
                    for (TreeNode parent : node.getParents()) {
                        if (parent != null) {
                            parent.addSubNode(lastNode);
                        }
                    }
                }

                // Add parsed node to chindren list
                actions.add(node);
            }
        }

        return actions;
    }

    /**
     * Parses an action string into TreeNode
     * @param action String to be parsed into TreeNode
     * @return Returns the parsed TreeNode
     */
    private static TreeNode parseAction(String action, TreeNode lastNode) {
        // Parse IF statements
        if (action.startsWith("[gn:act_if")) {
            // The prefix is checked on the raw segment, including its leading "[".
            return parseConditionalAction(action, lastNode);
        } else {
            return parseSimpleAction(action);
        }
    }

    /**
     * Parses strings as simple action commands
     * @param action Action string to be parsed.
     * @return Parsed tree node
     */
    private static TreeNode parseSimpleAction(String action) {
        String treeKey = null;
        String treeValue = null;

        boolean side = false;
        // A "!" right after the opening bracket is removed and stored through setChecked.
        if (action.startsWith("[!")) {
            side = true;
            action = "[" + action.substring(2, action.length());
        }

        // The split is at the first "|". Everything after it, including nested "|", becomes the
        // value.
        int index = action.indexOf("|");
        if (index == -1) {
            return null;
        }

        ArrayList<String> array = new ArrayList<>();
        array.add(action.substring(0, index));
        array.add(action.substring(index + 1, action.length()));

        // Continue only if key and value have been found
        if (array.size() != 2) {
            return null;
        }

        // Fetch key and value
        if (array.size() > 0) {
            // Brackets are stripped, and an empty key rejects the segment. The key is trimmed but
            // the value is not.
            treeKey = ArrayUtils.removeClosingBracket(ArrayUtils.removeOpeningBracket(array.get(0)));
            if (treeKey.equals("")) {
                return null;
            }
            if (array.size() > 1) {
                treeValue = ArrayUtils.removeClosingBracket(ArrayUtils.removeOpeningBracket(array.get(1)));
            } else {
                treeValue = "";
            }

            // create node and add info to this node
            TreeNode node = new TreeNode();
            node.setKey(treeKey.trim());
            node.setValue(treeValue);
            node.setChecked(side);
            return node;
        } else {
            return null;
        }
    }

    /**
     * The value has the form "conditions--siblings::parents". The conditions become the children,
     * and a placeholder expression for them becomes the title.
     */
    private static TreeNode parseConditionalAction(String action, TreeNode lastNode) {
        int index = action.indexOf("|");
        if (index == -1) {
            return null;
        }
        String lastComma = null;
        String treeKey = null;
        String treeValue = null;

        String siblingPart = null;
        String childPart = null;
        String parentPart = null;

        StringBuilder sb = new StringBuilder();
        // Split the action at the first "|" into key and value
        ArrayList<String> array = new ArrayList<>();
        array.add(action.substring(0, index));
        array.add(action.substring(index + 1, action.length()));

        // Continue only if key and has been found
        if (array.size() != 2) {
            return null;
        }

        // Fetch key and value
        if (array.size() > 0) {

            // Set tree key
            treeKey = ArrayUtils.removeClosingBracket(ArrayUtils.removeOpeningBracket(array.get(0)));
            if (treeKey.equals("")) {
                return null;
            }

            if (array.size() > 1) {
                treeValue = ArrayUtils.removeClosingBracket(ArrayUtils.removeOpeningBracket(array.get(1)));
            } else {
                treeValue = "";
            }

            // A value without "--" is rejected.
            if (!treeValue.contains("--")) {
                return null;
            }

            int startChild = -1;
            int squareBracketDifference = 0;
            int conditionDepth = 0;
            boolean isChildReady = false;

            // Create child and sibling parts
            for (int i = 0; i < treeValue.length(); i += 1) {
                // if letter is "["
                String cha = treeValue.substring(i, i + 1);
                if (cha.equals("[")) {
                    // Depth is tracked separately before and after "--", so that "--" and "::"
                    // are only found at depth 0.
                    if (isChildReady) {
                        squareBracketDifference += 1;
                    } else {
                        conditionDepth += 1;
                    }
                }
                // if letter is "]"
                else if (cha.equals("]")) {
                    if (isChildReady) {
                        squareBracketDifference -= 1;
                    } else {
                        conditionDepth -= 1;
                    }
                }

                // User will set from where child starts ex: 'cond1--treeValue'
                else if (childPart == null && conditionDepth == 0 && treeValue.startsWith("--", i)) {
                    childPart = treeValue.substring(0, i);

                    /*
                     * Parse childpart into useable string values: operators and parentheses at
                     * bracket depth 0 are copied, and each condition segment becomes the next
                     * placeholder letter where it ends.
                     */
                    char nextLetter = 'a';
                    int depth = 0;
                    boolean barSeen = false;

                    // Check every character individually
                    for (int j = 0; j < childPart.length(); j++) {
                        lastComma = String.valueOf(childPart.charAt(j));
                        String beforeLastComoma = null;
                        if (j - 1 > 0) {
                            beforeLastComoma = String.valueOf(childPart.charAt(j - 1));
                        }
                        String nextComma = null;
                        if ((j + 1) < childPart.length()) {
                            nextComma = String.valueOf(childPart.charAt(j + 1));
                        }

                        if (lastComma.equals("[")) {
                            depth++;
                        } else if (lastComma.equals("]")) {
                            depth--;
                            // A segment ends at the "]" back at depth 0 after its "|"
                            if (depth == 0 && barSeen) {
                                sb.append(nextLetter);
                                nextLetter++;
                                // The letter 'e' is skipped
                                if (nextLetter == 'e') {
                                    nextLetter++;
                                }
                                barSeen = false;
                            }
                        } else if (lastComma.equals("|") && (depth > 0 || (nextComma != null && nextComma.equals("[") && beforeLastComoma != null && beforeLastComoma.equals("]") && !barSeen))) {
                            barSeen = true;
                        }
                        if (depth > 0) {
                            continue;
                        }

                        // check if actual comma is '(' or ')' then add it to string
                        if (lastComma.equals("(")) {
                            sb.append("(");
                        }
                        if (lastComma.equals(")")) {
                            sb.append(")");
                        }

                        // check if actual comma is '*' and next char is '*' then add && to string
                        if (lastComma.equals("*") && nextComma != null && nextComma.equals("*")) {
                            if (beforeLastComoma != null && (beforeLastComoma.equals("]") || beforeLastComoma.equals(")"))) {
                                sb.append("&&");
                            }

                        }

                        // check if actual comma is '|' and next char is '|' then ad || to string
                        if (lastComma.equals("|") && nextComma != null && nextComma.equals("|")) {
                            if (beforeLastComoma != null && (beforeLastComoma.equals("]") || beforeLastComoma.equals(")"))) {
                                sb.append("||");
                            }
                        }

                    }
                    // Replace || in childPart with ##
                    childPart = childPart.replace("||", "##");
                    startChild = i + 2;
                    isChildReady = true;
                }
                // User will set from where parent starts ex: 'sibling::treeValue'
                else if (siblingPart == null && isChildReady && squareBracketDifference == 0 && treeValue.startsWith("::", i)) {
                    siblingPart = treeValue.substring(startChild, i);
                    startChild = i + 2;
                    break;
                }
            }
            // Without "::", everything after "--" is the sibling part and the parents are empty.
            // parseActions of "" returns an empty list.
            if (childPart == null) {
                return null;
            }
            if (siblingPart == null) {
                siblingPart = treeValue.substring(startChild, treeValue.length());
                parentPart = "";
            } else {
                parentPart = treeValue.substring(startChild, treeValue.length());
            }

            ArrayList<String> treeParts = new ArrayList<>();
            treeParts.add(childPart);
            treeParts.add(siblingPart);
            treeParts.add(parentPart);

            // create node and add info to this node
            TreeNode node = new TreeNode();
            node.setKey(treeKey);
            node.setTitle(sb.toString());
            // Each part is parsed recursively with the same lastNode.
            node.setChildren(parseActions(childPart, lastNode));
            node.setSiblings(parseActions(siblingPart, lastNode));
            node.setParents(parseActions(parentPart, lastNode));

            if (node.getChildren() == null) {
                return null;
            }

            return node;
        } else {
            return null;
        }
    }

    /**
     * Only the totals of "[" and "]" are compared, not their order, so "][" passes.
     */
    private static boolean checkBrackets(String actionString) {
        String cha;
        int bracketDifference = 0;
        for (int i = 0; i < actionString.length(); i += 1) {
            // if letter is "["
            cha = actionString.substring(i, i + 1);
            if (cha.equals("[")) {
                bracketDifference += 1;
            }
            // if letter is "]"
            else if (cha.equals("]")) {
                bracketDifference -= 1;
            }
        }

        if (bracketDifference != 0) {
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxActionBracketsError") + actionString, false, true);
            Logger.log(Logger.LogGroup.ACTION, TAG, "INVALID SQUARE BRACKET PAIRS!\n" + actionString);
            return false;
        }
        return true;
    }
}
