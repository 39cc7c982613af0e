/*
 * Shows the option components supplied by the model in a modal OK/Cancel dialog and passes the
 * outcome to two overridable hooks. When the model returns several components they become tabs,
 * each labelled with the component's toString; a single component gets a titled border instead.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.actions.PSUIAction;

public class LGOptionsAction extends PSUIAction {

    protected BranonoModel model;

    public LGOptionsAction(BranonoModel model) {
        this(model, "Options");
    }

    public LGOptionsAction(BranonoModel model, String name) {
        this(model, name, null, "Query options");
    }

    public LGOptionsAction(BranonoModel model, String name, Icon icon, String group) {
        super(name, icon, group);
        setModel(model);
    }

    public void actionPerformed(ActionEvent event) {
        JComponent c[] = model.createOptionsComponent(frame);
        // When the model offers no components, no dialog is shown and neither hook runs.
        if (c == null || c.length == 0) {
            return;
        }

        JComponent p = null;

        if (c.length > 1) {
            p = new JTabbedPane();
            for (int i = 0; i < c.length; i++) {
                ((JTabbedPane) p).addTab(c[i].toString(), c[i]);
            }
        } else {
            p = c[0];
            p.setBorder(BorderFactory.createTitledBorder(c[0].toString()));
        }

        // The dialog title is the action's NAME, which is "Options" when the one-argument
        // constructor is used. Any answer other than OK, including closing the window, goes to
        // cancel.
        if (JOptionPane.showConfirmDialog(frame, p, this.getValue(Action.NAME).toString(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            confirm(c);
        } else {
            cancel(c);
        }
    }

    /**
     * These hooks are empty here. Subclasses override them to apply or discard edits, and they
     * receive the same array that was displayed.
     */
    protected void confirm(JComponent[] optionPanels) {
    }

    protected void cancel(JComponent[] optionPanels) {
    }

    public BranonoModel getModel() {
        return model;
    }

    public void setModel(BranonoModel model) {
        this.model = model;
    }
}
