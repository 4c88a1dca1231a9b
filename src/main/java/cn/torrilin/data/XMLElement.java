package cn.torrilin.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wrapper for DOM classes to simplify API calls.
 */
public class XMLElement {
	private Node elt;

	/**
	 * Throws ClassCastException when the wrapped node is not an Element, for example a Document.
	 */
	public Element getElement() {
		return (Element) elt;
	}
	
	public Node getNode() {
		return elt;
	}

	public XMLElement(Node node) {
		this.elt = node;
	}
	
	/**
	 * Checks direct children only and returns the first one whose name matches ignoring case. Text
	 * and comment nodes are compared too. Returns null when nothing matches.
	 */
	public XMLElement getChild(String tag) throws Exception{
		Node elm = this.elt.getFirstChild();
		while(elm != null){
			if(elm.getNodeName().equalsIgnoreCase(tag))
				return new XMLElement(elm);
			elm = elm.getNextSibling();
		}
		return null;
	}

	/**
	 * get the first element under the document node.
	 * 
	 * @param doc
	 * @return
	 */
	public static Element getRoot(Document doc) {
		// Non-element children, such as comments or processing instructions before the root, are
		// skipped.
		for (Node e : new XMLElement(doc).getChildNodes()) {
			if (e.getNodeType() == Node.ELEMENT_NODE)
				return (Element) e;
		}
		return null;
	}

	/**
	 * 获取当前元素的内容
	 */
	public String getText() {
		return elt.getTextContent();
	}

	/**
	 * select a node with a path relative to the given context node.
	 * 
	 * @param root
	 *            the context node.
	 * @param path
	 *            like SeaSignature/SignerInfo
	 * @return null if no such node.
	 */
	public static Element selectSingleNode(Node root, String path) {
		String prefix = null;
		String nextPath = null;
		// The path is split at the first slash. Names must match exactly, including case.
		int idx = path.indexOf("/");
		if (idx < 0)
			prefix = path;
		else {
			prefix = path.substring(0, idx);
			nextPath = path.substring(idx + 1);
		}
		NodeList children = root.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE||!node.getNodeName().equals(prefix))
				continue;
			if (nextPath == null) {
				return (Element) node;
			} else {
				// If a matching child has no match for the rest of the path, later siblings with
				// the same name are still tried. For "A/B", the first A without a B is passed over
				// and a later A's B is returned.
				node = selectSingleNode(node, nextPath);
				if (node != null)
					return (Element) node;
			}
		}
		return null;
	}
	
	public List<Node> getChildNodes(){
		// Copies the live NodeList into a fixed list.
		NodeList children = elt.getChildNodes();
		List<Node> nodes = new ArrayList<Node>(children.getLength());
		for(int i = 0; i < children.getLength(); i++){
			nodes.add(children.item(i));
		}
		return nodes;
	}

}
