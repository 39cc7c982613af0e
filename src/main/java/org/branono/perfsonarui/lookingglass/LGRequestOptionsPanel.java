/*
 * Option panel with a checkbox that switches authentication and authorization on the tab model's
 * request, and a text field for the metadata service URL. Both widgets write straight into the
 * request obtained from getPsModel. addWidgets creates the inherited aa_enable and mds_url fields,
 * initialised from the request, and only then lays them out, because the layout groups reference
 * those fields.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import org.jdesktop.layout.GroupLayout;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.ui.panels.RequestOptionsPanel;

public class LGRequestOptionsPanel extends RequestOptionsPanel {

    public LGRequestOptionsPanel(IBranonoTab psModel) {
        super(psModel);
    }

    /**
     * Horizontally there are two columns: the checkbox and label on the left and the URL field on
     * the right. Vertically the checkbox sits on its own row, and the label and field share a
     * baseline on the second row.
     */
    private void placeWidgets() {
        JLabel mdsLabel = new JLabel("eduGAIN Metadata service");
        JSeparator bottomSep = new JSeparator();
        JSeparator sep = new JSeparator();
        GroupLayout glayout = new GroupLayout(this);
        this.setLayout(glayout);
        glayout.setAutocreateGaps(true);
        glayout.setAutocreateContainerGaps(true);

        GroupLayout.SequentialGroup sg = glayout.createSequentialGroup();
        sg.add(glayout.createParallelGroup(GroupLayout.LEADING).add(aa_enable).add(mdsLabel));
        sg.add(glayout.createParallelGroup(GroupLayout.LEADING).add(mds_url));
        glayout.setHorizontalGroup(sg);
        sg = glayout.createSequentialGroup();
        sg.add(glayout.createParallelGroup(GroupLayout.LEADING).add(aa_enable));
        sg.add(glayout.createParallelGroup(GroupLayout.BASELINE).add(mdsLabel).add(mds_url));
        glayout.setVerticalGroup(sg);
    }

    public void addWidgets(IBranonoTab psModel) {
        setPsModel(psModel);

        // The checkbox state is read from the event source on each click and stored on whatever
        // request the model holds at that moment.
        Action AAction = new AbstractAction("Enable Authentication and Authorization") {

            public void actionPerformed(ActionEvent evt) {
                JCheckBox cb = (JCheckBox) evt.getSource();
                getPsModel().getRequest().setAAEnabled(cb.isSelected());
            }
        };
        aa_enable = new JCheckBox(AAction);
        aa_enable.setSelected(getPsModel().getRequest().isAAEnabled());
        aa_enable.setToolTipText("Authentication enabled if checked.");
        mds_url = new JFormattedTextField(getPsModel().getRequest().getMDS());
        mds_url.setColumns(30);
        // A JFormattedTextField fires "value" only when an edit is committed, such as on Enter or
        // focus loss, not on every keystroke. The listener then copies the raw text into the
        // request.
        mds_url.addPropertyChangeListener("value", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                getPsModel().getRequest().setMDS(mds_url.getText());
            }
        });

        placeWidgets();
    }
}
