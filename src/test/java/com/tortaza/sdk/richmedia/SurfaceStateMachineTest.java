package com.tortaza.sdk.richmedia;

import com.tortaza.sdk.richmedia.StateMachine.State;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SurfaceStateMachineTest {

    @Test
    public void eachCallMovesOnlyFromTheStatesItAllows() {
        String[] actions = {"ready", "expand", "resize", "close", "show"};
        List<Consumer<StateMachine>> calls = List.of(StateMachine::ready, StateMachine::expand, StateMachine::resize,
                StateMachine::close, StateMachine::show);
        // Rows: the state after each action, in the order of actions, from the state named first.
        String[][] table = {
                {"LOADING", "DEFAULT", "LOADING", "LOADING", "LOADING", "LOADING"},
                {"DEFAULT", "DEFAULT", "EXPANDED", "RESIZED", "HIDDEN", "DEFAULT"},
                {"RESIZED", "RESIZED", "EXPANDED", "RESIZED", "DEFAULT", "RESIZED"},
                {"EXPANDED", "EXPANDED", "EXPANDED", "RESIZED", "DEFAULT", "EXPANDED"},
                {"HIDDEN", "HIDDEN", "HIDDEN", "HIDDEN", "HIDDEN", "DEFAULT"}};
        for (String[] row : table) {
            for (int i = 0; i < actions.length; i++) {
                StateMachine machine = new StateMachine(State.valueOf(row[0]));
                calls.get(i).accept(machine);
                assertEquals(row[0] + " " + actions[i], State.valueOf(row[i + 1]), machine.getState());
            }
        }
    }

    @Test
    public void listenerHearsEachChangeBeforeItTakesEffectButNotTheFirstState() {
        StateMachine machine = new StateMachine();
        List<String> heard = new ArrayList<>();
        machine.setStateChangeListener((from, to) -> heard.add(from + ">" + to + "@" + machine.getState()));
        machine.expand();
        machine.ready();
        machine.close();
        assertEquals(List.of("LOADING>DEFAULT@LOADING", "DEFAULT>HIDDEN@DEFAULT"), heard);
        assertEquals("hidden", machine.getState().getJavascriptName());
    }
}
