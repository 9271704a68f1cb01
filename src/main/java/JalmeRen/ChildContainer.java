/*
 * A container whose clone deep-copies each child through the child's own clone, then copies this
 * container's attributes onto the copy.
 */
package JalmeRen;

class ChildContainer extends ContainerBase {
	
	public ChildContainer() {
		
	}

	@Override
	public Object clone() {
		
		ChildContainer clone = new ChildContainer();
		for (Node child : this.getChildren()) {
			
			Node childClone = (Node)child.clone();
			clone.addChild(childClone);
			
		}
		clone.copyAttributes(this);
		
		return clone;
		
	}
	
}
