package JalmeRen;

/**
 * Statement with no attributes; running it unwinds the enclosing loop by throwing.
 */
public class BreakStatement implements Statement2 {

	static final Keyword DESCRIPTOR = new Keyword("break", "rsb:break", "api:break", "arc:break");

	private String name = null;
	private ParseNode node;

	public BreakStatement(ParseNode jobNode) throws ParseError {
		this.node = jobNode;
		this.name = DESCRIPTOR.resolveName(jobNode);
		if (jobNode.attributes == null || jobNode.attributes.size() == 0)
			return;
		throw new ParseError(this.getName(), (new StringBuilder()).append(this.getName()).append(" should not have any attributes.").toString(), this.node);
	}

	@Override
	public void accept(Visitor visitor)
		throws ApiException {
		visitor.setPosition(this.node.position);
		visitor.enter(this);
		// leave still runs while BreakSignal propagates, so enter and leave stay paired.
		try {
			throw new BreakSignal(this.node);
		}
		finally {
			visitor.leave(this);
		}
	}

	public String getName() {
		return this.name;
	}
}
