/*
 * Builds the Swing panel of query parameters for a top listing: an element choice, an ordering
 * choice, a result count and a protocol-grouping switch. Each of these is tied both ways to one
 * FlowsaMAUserData under its own query key. Each create method builds a control, writes the
 * control's starting value into the model, then registers an Observer that copies later model
 * changes for that key back into the control, while the control's own listener carries user edits
 * the other way. The constructor builds every part first and only then passes them to
 * createLayout, which places them with a GroupLayout bound to this panel.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;

public class TopParametersPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Each control writes its default into the model and adds an observer here, so building a
     * second panel on the same model resets those keys to the defaults and adds more observers.
     */
    public TopParametersPanel(final FlowsaMAUserData model){
        
        JComponent elementLabel = createElementLabel(model);
        JComponent orderByLabel = createOrderByLabel(model);
        JComponent elementBox  = createElementBox(model);
        JComponent orderByBox = createOrderByBox(model);
        JComponent flowAmountLabel = createResultAmountLabel(model);
        JComponent flowAmountSelector = createResultAmountSelector(model);
        JComponent groupProtocolsSelector = createGroupProtocolsSelector(model);
        
        LayoutManager layout = createLayout(elementLabel, orderByLabel, 
                                                elementBox, orderByBox, 
                                                flowAmountLabel, flowAmountSelector, groupProtocolsSelector);
        
        this.setLayout(layout);
        
    }

    private JComponent createResultAmountLabel(FlowsaMAUserData model) {
        return new JLabel("Number of results:");
    }

    private JComponent createResultAmountSelector(final FlowsaMAUserData model) {
        
        // The spinner starts at 10, allows 0 to 1000 and steps by 5, so one up-arrow press from 10
        // gives 15; the model stores the number as its decimal text.
        final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(10, 0, 1000, 5);
        final JSpinner selector = new JSpinner(spinnerModel);
        selector.addChangeListener(new ChangeListener(){

            @Override
            public void stateChanged(ChangeEvent e) {
                model.setQuery("Top Numbers", spinnerModel.getNumber().toString());
                selector.requestFocusInWindow();
            }
            
        });
        // Seeds the key with "10" at creation, so the model holds a count before the user touches
        // the spinner, replacing any earlier value for that key.
        model.setQuery("Top Numbers", spinnerModel.getNumber().toString());
        
        model.addObserver(new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                // The key is compared with ==, so this branch runs only when the notification
                // argument is the same String instance as this literal; equal string literals are
                // interned and therefore match.
                if(arg == "Top Numbers"){
                    String value = model.getQuery("Top Numbers");
                    // Values are compared as text: a model value of "20" against a spinner showing
                    // 20 changes nothing, while "25" moves the spinner to 25. A non-numeric value
                    // makes the Integer constructor throw NumberFormatException.
                    if(!value.equals(spinnerModel.getValue().toString())){
                        spinnerModel.setValue(new Integer(value));
                    }
                }
            }
            
        });
        
        return selector;
    }

    private JComponent createGroupProtocolsSelector(final FlowsaMAUserData model) {
        
        // The checkbox starts unchecked, so creation always writes "no" for this key; each click
        // then writes "yes" or "no" from the new state.
        final JCheckBox selector = new JCheckBox("Group transport protocols");
        selector.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                if(selector.isSelected()){
                    model.setQuery("Top Group Transport ports", "yes");
                }else{
                    model.setQuery("Top Group Transport ports", "no");
                }
                 
                // After a click, focus goes to the enclosing panel rather than to the checkbox
                // itself.
                TopParametersPanel.this.requestFocusInWindow();
            }
            
        });
        if(selector.isSelected()){
            model.setQuery("Top Group Transport ports", "yes");
        }else{
            model.setQuery("Top Group Transport ports", "no");
        }
        
        model.addObserver(new Observer(){
            @Override
            public void update(Observable o, Object arg) {
                if(arg == "Top Group Transport ports"){
                    // Any stored text other than exactly "yes", for example "Yes" or "true", reads
                    // as unchecked.
                    boolean current = model.getQuery("Top Group Transport ports").equals("yes");
                    if(selector.isSelected() != current){
                        // setSelected changes the state without firing action events, so this
                        // update does not run the click listener above.
                        selector.setSelected(current);
                    }
                }
            } 
        });
        
        return selector;
    }

    private JComponent createOrderByBox(final FlowsaMAUserData model) {
        // A DefaultComboBoxModel built from an array selects its first entry, so the box starts on
        // "Flows".
        final JComboBox box = new JComboBox(new DefaultComboBoxModel(new String[]{"Flows", "Packets", "Bytes", "Pps", "Bps", "Bpp"}));
        // A selection change raises DESELECTED for the old item and SELECTED for the new one, and
        // getSelectedItem already returns the new item in both, so the same value is written to
        // the model twice.
        box.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                model.setQuery("Top Order by", String.valueOf(box.getSelectedItem()));
                box.requestFocusInWindow();
            }
        });
        
        model.setQuery("Top Order by", String.valueOf(box.getSelectedItem()));
        model.addObserver(new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                if(arg == "Top Order by"){
                    String value = model.getQuery("Top Order by");
                    // A non-editable JComboBox ignores setSelectedItem for a value missing from
                    // its list, so an unknown model value such as "Count" leaves the box on its
                    // old item while the model keeps the unknown text.
                    if(!value.equals(box.getSelectedItem())){
                        box.setSelectedItem(value);
                    }
                }
            }
            
        });
        return box;
    }

    private JComponent createElementBox(final FlowsaMAUserData model) {
        // Fourteen element names; the box starts on "Record", the first entry, which is what gets
        // seeded into the model below.
        final JComboBox box = new JComboBox(new DefaultComboBoxModel(new String [] {"Record", "Srcip", "Dstip", "Srcport", "Dstport", "Port",
                                                                    "Tos", "Src AS", "Dst AS", "AS", "InIF", "OutIF", "IF", "Proto"}));
        box.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                model.setQuery("Top fields", String.valueOf(box.getSelectedItem()));
                box.requestFocusInWindow();
            }
            
        });
        // Keeping the box non-editable limits input to the listed names and makes setSelectedItem
        // in the observer skip values outside the list.
        box.setEditable(false);
        
        model.setQuery("Top fields", String.valueOf(box.getSelectedItem()));
        model.addObserver(new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                if(arg == "Top fields"){
                    String value = model.getQuery("Top fields");
                    // Only a differing value is applied, and unknown names leave the box
                    // unchanged, as with the order-by box.
                    if(!value.equals(box.getSelectedItem())){
                        box.setSelectedItem(value);
                    }
                }
            }
            
        });
        
        return box;
    }
    
    private JComponent createOrderByLabel(FlowsaMAUserData model) {
        return new JLabel("Order by:");
    }
    
    private JComponent createElementLabel(FlowsaMAUserData model) {
        return new JLabel("Element:");
    }
    
    /**
     * The GroupLayout is built for this panel as its host, so the returned layout is valid only
     * when installed on this same panel, which the constructor does.
     */
    private LayoutManager createLayout(JComponent elementLabel, JComponent orderByLabel, JComponent elementBox, JComponent orderByBox, JComponent flowAmountLabel, JComponent flowAmountSelector, JComponent groupProtocolsSelector){
        
        JSeparator seperator = new JSeparator(javax.swing.SwingConstants.VERTICAL);
        
        //Assemble layout
        GroupLayout layout = new GroupLayout(this);
        // Horizontally: a container gap, then the labels column, then the combo box column
        // (minimum 0, preferred 228, no upper limit), then the separator at its preferred width.
        // Next comes a column with the count label and spinner (spinner preferred 109) side by
        // side above the checkbox (preferred 228), and a closing container gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .addContainerGap()
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                         .add(elementLabel)
                         .add(orderByLabel)
                    )
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                         .add(elementBox, 0, 228, Short.MAX_VALUE)
                         .add(orderByBox, 0, 228, Short.MAX_VALUE)
                    )
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(seperator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                         .add(layout.createSequentialGroup()
                              .add(flowAmountLabel)
                              .addPreferredGap(LayoutStyle.RELATED)
                              .add(flowAmountSelector, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
                         )
                         .add(groupProtocolsSelector, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    )
                    .addContainerGap()
                    )
        );
        // Vertically the three parts sit side by side in one trailing-aligned group. On the right,
        // the count row is baseline-aligned, followed by a stretchable gap of preferred 10 before
        // the checkbox. The separator prefers 59 and stretches. On the left, the element row,
        // whose box is fixed at 23 high, sits above the order-by row, each baseline-aligned.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                             .add(GroupLayout.LEADING, layout.createSequentialGroup()
                                  .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                       .add(flowAmountLabel)
                                       .add(flowAmountSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                  )
                                  .addPreferredGap(LayoutStyle.RELATED, 10, Short.MAX_VALUE)
                                  .add(groupProtocolsSelector)
                             )
                             .add(seperator, GroupLayout.DEFAULT_SIZE, 59, Short.MAX_VALUE)
                             .add(layout.createSequentialGroup()
                                  .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                       .add(elementLabel)
                                       .add(elementBox, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                  )
                                  .addPreferredGap(LayoutStyle.RELATED)
                                  .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                       .add(orderByLabel)
                                       .add(orderByBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                  )
                             )
                        )
                        .addContainerGap()
                    )
        );
        
        return layout;
    }
}
