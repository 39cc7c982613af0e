package org.branono.perfsonarui.lookingglass.model;

/**
 * A command that a device of a measurement point runs: its function (the event type URI), the
 * syntax of its parameters, a description and the device's own command.
 */
public class Command {

	private String function;
	private String syntax;
	private String description;
	private String command;

	/**
	 * Any argument may be null: the client model builds commands whose syntax, description or
	 * command were absent from the response.
	 */
	public Command(String function, String syntax, String description, String command) {
		this.function = function;
		this.syntax = syntax;
		this.description = description;
		this.command = command;
	}

	public String getFunction() {
		return function;
	}

	public String getSyntax() {
		return syntax;
	}

	public String getDescription() {
		return description;
	}

	public String getCommand() {
		return command;
	}
}
