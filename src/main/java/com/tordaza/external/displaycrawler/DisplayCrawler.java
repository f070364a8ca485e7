package com.tordaza.external.displaycrawler;

import com.tordaza.external.displaycrawler.internal.DisplayCrawlerImpl;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;

import java.util.ArrayList;

/**
 * Holds the process-wide crawler and flattens the display trees it builds.
 */
public final class DisplayCrawler {

    /**
     * Stays null until the first capture task with a context creates it; it is never replaced
     * afterwards.
     */
    public static volatile DisplayCrawlerImpl instance;

    /**
     * Flattens the tree depth first, each parent before its children, so the root comes first.
     * For example, a root holding a layout with two texts gives root, layout, text, text.
     */
    public static ArrayList<DisplayNode> crawl(ViewGroupModel root) {
        ArrayList<DisplayNode> nodes = new ArrayList<>();
        addWithChildren(root, nodes);
        return nodes;
    }

    /**
     * Every node of the tree under root, root included, in crawl order.
     */
    public static ArrayList<DisplayNode> collectNodes(ViewGroupModel root) {
        return crawl(root);
    }

    private static void addWithChildren(DisplayNode node, ArrayList<DisplayNode> nodes) {
        nodes.add(node);
        if (node instanceof ViewGroupModel) {
            for (DisplayNode child : ((ViewGroupModel) node).getChildren()) {
                addWithChildren(child, nodes);
            }
        }
    }
}
