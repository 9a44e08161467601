package com.obrolio.actions.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a parsed action tree. The key is the gn: action attribute, the value its action text. A
 * gn:act_if node keeps its conditions as children, its then-branch as siblings and its else-branch
 * as parents; the title holds the condition expression over the children's letters.
 */
public class TreeNode {

    private String key;
    private String value;
    private String title;
    private String description;
    private boolean checked;
    private List<TreeNode> children;
    private List<TreeNode> siblings;
    private List<TreeNode> parents;
    private List<TreeNode> subNodes = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public List<TreeNode> getSiblings() {
        return siblings;
    }

    public void setSiblings(List<TreeNode> siblings) {
        this.siblings = siblings;
    }

    public List<TreeNode> getParents() {
        return parents;
    }

    public void setParents(List<TreeNode> parents) {
        this.parents = parents;
    }

    /**
     * Links this node to the node it was parsed from (ActionParser adds the parent node).
     */
    public void addSubNode(TreeNode node) {
        subNodes.add(node);
    }

    public List<TreeNode> getSubNodes() {
        return subNodes;
    }

    @Override
    public String toString() {
        return "[" + key + "|" + value + "]";
    }
}
