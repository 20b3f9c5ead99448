/*
 * Holds a list and reports each change to bound listeners as a specific kind of event: insert,
 * delete, replace, or a change of the whole list. Each mutating method takes a copy of the
 * previous items, changes the backing list, then dispatches that copy, the current list and the
 * affected index ranges. New subscribers get an immediate change event with null as the old list.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PEListObservable<Element> extends PEObservable<PEListBinding<Element>> implements Iterable<Element> {

    List<Element> items;

    /**
     * Copies the given list so later changes to the caller's list are not seen here.
     */
    public PEListObservable(List<Element> items) {
        this.items = new ArrayList<>(items);
    }

    public Element get(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public void addAll(final List<Element> elements) {
        final List<Element> items = new ArrayList<>(this.items);
        // The range starts at the old size and spans the added count; for 3 items plus 2 it starts
        // at index 3 with length 2.
        final PEIndexRange range = new PEIndexRange(this.items.size(), elements.size());

        this.items.addAll(elements);
        dispatch(new IAction<PEListBinding<Element>>() {
            @Override
            public void execute(PEListBinding<Element> binding) {
                binding.insertHandler.invoke(new PEListBinding.PEInsertOutputs<>(items, PEListObservable.this.items, range));
            }
        });
    }

    @Override
    public Iterator<Element> iterator() {
        return items.iterator();
    }

    public <ObserverType> void subscribe(ObserverType observer, IPEListEventListener<ObserverType, Element> listener) {
        final PEListBinding<Element> binding = new PEListBinding<>(observer, listener);
        addBinding(binding);
        // Passes the backing list itself, not a copy.
        binding.changeHandler.invoke(new PEListBinding.PEChangeOutputs<>(null, items));
    }

    /**
     * Returns the backing list; changes made through it bypass dispatch and reach no listener.
     */
    public List<Element> getItems() {
        return items;
    }

    public Element getLast() {
        if (items.size() == 0) {
            return null;
        }
        return items.get(items.size() - 1);
    }

    public void clear() {
        final List<Element> items = new ArrayList<>(this.items);
        final PEIndexRange range = new PEIndexRange(0, this.items.size());
        this.items.clear();
        dispatch(new IAction<PEListBinding<Element>>() {
            @Override
            public void execute(PEListBinding<Element> binding) {
                binding.deleteHandler.invoke(new PEListBinding.PEDeleteOutputs<>(items, PEListObservable.this.items, range));
            }
        });
    }

    public void replaceAt(int index, final Element element) {
        replaceRange(new PEIndexRange(index, 1), new ArrayList<Element>() {{
            add(element);
        }});
    }

    public void replaceRange(final PEIndexRange range, final List<Element> newItems) {
        final List<Element> items = new ArrayList<>(this.items);

        // Out-of-bounds ranges are ignored without any event; the removal loop below treats getEnd
        // as exclusive.
        if (range.getStart() < 0 || range.getEnd() > this.items.size()) {
            return;
        }

        final PEIndexRange replacement = new PEIndexRange(range.getStart(), newItems.size());

        // Removes from the end backward so lower indices stay valid; for [a,b,c,d] with start 1
        // and end 3 it removes index 2 then 1, leaving [a,d] before newItems go in at index 1.
        for (int i = range.getEnd() - 1; i >= range.getStart(); --i) {
            this.items.remove(i);
        }
        this.items.addAll(range.getStart(), newItems);

        dispatch(new IAction<PEListBinding<Element>>() {
            @Override
            public void execute(PEListBinding<Element> binding) {
                binding.replaceHandler.invoke(new PEListBinding.PEReplaceOutputs<>(items, PEListObservable.this.items, range, replacement));
            }
        });
    }

    public void setItems(List<Element> newItems) {
        // No copy is taken here because the field is reassigned rather than mutated, so the old
        // list object itself serves as the previous items.
        final List<Element> items = this.items;
        this.items = new ArrayList<>(newItems);
        dispatch(new IAction<PEListBinding<Element>>() {
            @Override
            public void execute(PEListBinding<Element> binding) {
                binding.changeHandler.invoke(new PEListBinding.PEChangeOutputs<>(items, PEListObservable.this.items));
            }
        });
    }

    public int size() {
        return items.size();
    }

    public <ObserverType> void bindListTo(ObserverType observer, IPEListEventListener<ObserverType, Element> listener) {
        subscribe(observer, listener);
    }

    /**
     * Insert action whose fields the caller fills before dispatch; it reads observable.items when
     * it runs, so it reports the list as it is at that moment.
     */
    static class InsertAction implements PEObservable.IAction<PEListBinding> {

        List items;
        PEIndexRange range;
        PEListObservable observable;

        @Override
        public void execute(PEListBinding binding) {
            binding.insertHandler.invoke(new PEListBinding.PEInsertOutputs<>(items, observable.items, range));
        }
    }

    /**
     * Delete counterpart of InsertAction, with its fields filled the same way before dispatch.
     */
    static class DeleteAction implements PEObservable.IAction<PEListBinding> {

        List items;
        PEIndexRange range;
        PEListObservable observable;

        @Override
        public void execute(PEListBinding binding) {
            binding.deleteHandler.invoke(new PEListBinding.PEDeleteOutputs<>(items, observable.items, range));
        }
    }
}
