/*
 * Holds a parsed break keyword. Construction rejects any attributes on the node. Visiting reports
 * enter, then always throws a BreakSignal, so control leaves the visit by exception instead of by
 * return.
 */
package JalmeRen;

public class BreakStatement implements Statement {

	static final Keyword DESCRIPTOR = new Keyword("break", "rsb:break", "api:break", "arc:break");

	private String name = null;
	private ParseNode node;

	public BreakStatement(ParseNode node) throws ParseError {
		this.node = node;
		this.name = DESCRIPTOR.resolveName(node);
		if (node.attributes == null || node.attributes.size() == 0)
			return;
		// Reached only when attributes are present; a null or empty attribute list both pass.
		throw new ParseError(this.getName(), this.getName() + " should not have any attributes.", this.node);
	}

	@Override
	public void accept(Visitor visitor)
		throws ApiException {
		visitor.setPosition(this.node.position);
		visitor.enter(this);
		try {
			throw new BreakSignal(this.node);
		}
		finally {
			// leave still runs, because the signal always propagates through this finally block.
			visitor.leave(this);
		}
	}

	public String getName() {
		return this.name;
	}
}
