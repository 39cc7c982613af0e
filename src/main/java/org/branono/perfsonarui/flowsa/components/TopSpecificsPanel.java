/*
 * Assembles the full top-listing query form: the parameter panel from TopParametersPanel in a
 * titled border above two side-by-side text areas for the filter and the aggregation rule. Each
 * text area is tied both ways to the shared FlowsaMAUserData. A caret listener writes the area's
 * text under its key, and an Observer writes model changes for that key back into the area. Empty
 * text is stored as "N/A", and a model value equal to AbstractUserData.NULL_DATA is shown as an
 * empty area.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;

public class TopSpecificsPanel extends JPanel{

    private static final long serialVersionUID = 1L;

    /**
     * The parameter panel is built first, so its controls seed their keys before the text areas
     * exist. The text areas write nothing at creation, so the filter and aggregation keys keep
     * whatever the model held until the first caret event.
     */
    public TopSpecificsPanel(final FlowsaMAUserData model){
        
        JComponent parametersComponent= createParametersComponent(model);
        JComponent aggregationRuleComponent = createAggregationComponent(model);
        JComponent filterComponent = createFilterComponent(model);
        
        LayoutManager layout = createLayout(parametersComponent, aggregationRuleComponent, filterComponent);
        
        this.setLayout(layout);
        
    }
    
    protected JComponent createParametersComponent(final FlowsaMAUserData model) {
        JComponent component = new TopParametersPanel(model);
        component.setBorder(BorderFactory.createTitledBorder("Parameters"));
        return component;
    }

    protected JComponent createFilterComponent(final FlowsaMAUserData model) {
        final JTextArea filterField = new JTextArea(3, 20);
        filterField.setEditable(true);
        // A caret event fires on every edit and also on a plain caret move such as a click, so the
        // model is rewritten on each keystroke and each click, even when the text has not changed.
        filterField.addCaretListener(new CaretListener(){
            @Override
            public void caretUpdate(CaretEvent e) {
                String value = filterField.getText();
                if(value == null || value.equals("")){
                    // A cleared area is stored as "N/A" rather than as an empty string.
                    model.setQuery("Top Filter rule", "N/A");
                }else{
                    model.setQuery("Top Filter rule", value);
                }
                filterField.requestFocusInWindow();
            }
        });
        final JScrollPane filterComponent = new JScrollPane(filterField);
        filterComponent.setBorder(BorderFactory.createTitledBorder("Filter:"));
        filterComponent.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        filterComponent.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        model.addObserver(new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                // As in TopParametersPanel, the key is matched by reference, so only the identical
                // literal instance selects this branch.
                if(arg == "Top Filter rule"){
                    String filterValue = model.getQuery("Top Filter rule");
                    if(!filterValue.equals(filterField.getText())){
                        // Only a differing value is written. A model value equal to
                        // AbstractUserData.NULL_DATA clears the area instead of showing the marker
                        // text.
                        filterField.setText(filterValue.equals(AbstractUserData.NULL_DATA) ? "" : filterValue);
                    }
                }
            }
            
        });
        
        return filterComponent;
    }

    protected JComponent createAggregationComponent(final FlowsaMAUserData model) {
        final JTextArea aggregationRuleField = new JTextArea(3, 20);
        // Same two-way wiring as the filter area, under the "Top Aggregation rule" key;
        // editability is left at the JTextArea default, which is editable.
        aggregationRuleField.addCaretListener(new CaretListener(){
            @Override
            public void caretUpdate(CaretEvent e) {
                String value = aggregationRuleField.getText();
                if(value == null || value.equals("")){
                    model.setQuery("Top Aggregation rule", "N/A");
                }else{
                    model.setQuery("Top Aggregation rule", value);
                }
                aggregationRuleField.requestFocusInWindow();
            }
        });
        final JScrollPane aggregationRuleComponent = new JScrollPane(aggregationRuleField);
        aggregationRuleComponent.setBorder(BorderFactory.createTitledBorder("Aggregation rule:"));
        aggregationRuleComponent.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        aggregationRuleComponent.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        model.addObserver(new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                if(arg == "Top Aggregation rule"){
                    String filterValue = model.getQuery("Top Aggregation rule");
                    if(!filterValue.equals(aggregationRuleField.getText())){
                        aggregationRuleField.setText(filterValue.equals(AbstractUserData.NULL_DATA) ? "" : filterValue);
                    }
                }
            }
            
        });
        
        return aggregationRuleComponent;
    }

    protected LayoutManager createLayout(JComponent parametersComponent, JComponent aggregationRuleComponent, JComponent filterComponent) {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The filter and aggregation panes share one row, preferring 290 and 289 pixels and
        // growing without limit, while the parameter panel spans the full width of the form.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                     .addContainerGap()
                     .add(layout.createParallelGroup(GroupLayout.LEADING)
                          .add(layout.createSequentialGroup()
                               .add(filterComponent, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
                               .addPreferredGap(LayoutStyle.RELATED)
                               .add(aggregationRuleComponent, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                          )
                          .add(parametersComponent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     )
                     .addContainerGap()
                )
        );
        // The parameter panel comes first, at least 100 high but never taller than its preferred
        // height. The two panes follow with minimum 100, preferred 178 and unbounded growth, so
        // any extra height goes to the text panes.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                     .add(parametersComponent, 100, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(LayoutStyle.RELATED)
                     .add(layout.createParallelGroup(GroupLayout.LEADING)
                          .add(aggregationRuleComponent, 100, 178, Short.MAX_VALUE)
                          .add(filterComponent, 100, 178, Short.MAX_VALUE)
                     )
                     .addContainerGap()
                )
        );
        return layout;
    }
}
