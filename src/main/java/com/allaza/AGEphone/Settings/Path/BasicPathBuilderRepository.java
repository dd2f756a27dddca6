/*
 * Collects setting path strings with their element definitions and merges them into a tree of
 * PathBuilderNode objects, with one shared node for every common prefix. pathMappings finds an
 * existing node by its prefix string, and rootNodes keeps the first-level nodes. buildRepository
 * finishes construction of every node, parents before children, and then hands the repository to
 * BasicPathRepository for conversion. All addPath calls therefore belong before buildRepository.
 */
package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BasicPathBuilderRepository {
    private static final String LOG_TAG = "BasicPathBuilderRepository";

    private List<PathBuilderNode> rootNodes = new LinkedList<PathBuilderNode>();
    private Map<String, PathBuilderNode> pathMappings = new HashMap<String, PathBuilderNode>();

    /**
     * Each prefix of the split path is looked up, and missing prefixes are created and attached
     * under the previous element. Example: adding elements A,B and then A,C creates A once, with
     * children B and C. The definition goes on the last node, so adding the same path twice keeps
     * only the second definition.
     */
    public void addPath(String path, SettingsElementDefinition elementDefinition) {
        String[] splitPath = SettingsPath.splitStringPath(path);

        PathBuilderNode lastNode = null;
        for(int i = 0; i < splitPath.length; ++i) {
            String pathElement = splitPath[i];
            String subPath = SettingsPath.combineStringPath(splitPath, i + 1);

            int pathElementLength = pathElement.length();
            if(pathElementLength == 0) {
                throw new RuntimeException(String.format("Path elements are not allowed to be empty (%s, %s, %s)", path, pathElement, subPath));
            }
            // A list wildcard must be the whole element: "*" passes, while an element such as "x*"
            // is rejected.
            if((pathElementLength > 1) && pathElement.contains("*")) {
                throw new RuntimeException(String.format("List wildcards have to be single path elements without additional text (%s, %s)", path, pathElement));
            }

            PathBuilderNode node = pathMappings.get(subPath);
            if(node == null) {
                node = new PathBuilderNode(subPath, pathElement, lastNode);
                pathMappings.put(subPath, node);

                if(lastNode != null) {
                    lastNode.addChildNode(node);
                }
                else {
                    rootNodes.add(node);
                }
            }

            lastNode = node;
        }
        lastNode.setElementDefinition(elementDefinition);
    }

    public BasicPathRepository buildRepository() {
        for(PathBuilderNode rootNode : rootNodes) {
            constructNodeTree(rootNode);
        }

        return BasicPathRepository.fromBasicSettingPathBuilderRepository(this);
    }

    /**
     * Finishes each node before recursing into its children, so every parent is complete before
     * any of its children.
     */
    private void constructNodeTree(PathBuilderNode node) {
        node.finishConstruction();

        for(PathBuilderNode childNode : node.getChildren()) {
            constructNodeTree(childNode);
        }
    }

    public List<PathBuilderNode> getRootNodes() {
        return rootNodes;
    }

    public void printToLog() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "Printing path mapping:");
        for(Map.Entry<String, PathBuilderNode> entry : pathMappings.entrySet()) {
            ManagedLog.i(LOG_TAG, LOG_TAG, "entry: path: %s", entry.getKey());
        }

        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "");
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "Printing tree:");
        for(PathBuilderNode rootPath : rootNodes) {
            rootPath.printToLog();
        }
    }
}
