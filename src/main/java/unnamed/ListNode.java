/*
 * Circular doubly linked ring with a head node: insertBefore splices nodes in, and find, size and
 * getAt walk from head.next back to head, never checking or counting the head itself.
 */
package unnamed;

public class ListNode {
	
	public ListNode prev, next;
	public int key;
	
	public ListNode(int key) {
		this.key = key;
		// A lone node links to itself, forming an empty ring.
		prev = this;
		next = this;
	}
	
	public final void insertBefore(ListNode node) {
		if(node == null)
			return;
		// Node's links are set from the old prev before prev is overwritten.
		node.prev = prev;
		node.next = this;
		prev.next = node;
		prev = node;
	}
	
	public final void insertAfter(ListNode node) {
		next.insertBefore(node);
	}
	
	public final void append(ListNode node) {
		insertBefore(node);
	}
	
	public void unlink() {
		next.prev = prev;
		prev.next = next;
	}
	
	public final ListNode find(int key) {
		for(ListNode node = this; (node = node.next) != this;)
			 if(node.key == key)
					return node;
		return null;
	}
	
	public final int size() {
		int i = 0;
		for(ListNode node = this; (node = node.next) != this; i++);
		return i;
	}
	
	public final ListNode getAt(int index) {
		int i = 0;
		// Index 0 is the node after this; an index past the end gives null.
		for(ListNode node = next; node != this; node = node.next, i++)
			if(i == index)
				return node;
		return null;
	}
	
}
