/*
 * Turns one list listener into four handlers, one for each kind of list change: a whole reset, an
 * insert, a removal and a replacement. Each handler takes a small holder of final fields with the
 * old list, the new list and the ranges involved. It looks up the observer through PEBinding and
 * calls the matching listener method only when the observer is not null. Because the holders carry
 * all the data, a single-argument IHandler can serve every kind of change.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Binds an observer (held weakly) to a list listener of a {@link PEListObservable}; one handler
 * for each kind of change.
 */
final class PEListBinding<Element> extends PEBinding {

    /**
     * Each handler is fixed at construction and calls exactly one listener method, in field order:
     * reset, insert, remove, replace.
     */
    final IHandler<PEChangeOutputs<Element>> changeHandler;
    final IHandler<PEInsertOutputs<Element>> insertHandler;
    final IHandler<PEDeleteOutputs<Element>> deleteHandler;
    final IHandler<PEReplaceOutputs<Element>> replaceHandler;

    /**
     * Placed on the constructor so that one annotation covers the unchecked ObserverType casts in
     * all four anonymous handlers.
     */
    @SuppressWarnings("unchecked")
    <ObserverType> PEListBinding(ObserverType observer, final IPEListEventListener<ObserverType, Element> listener) {
        super(observer);
        this.changeHandler = new IHandler<PEChangeOutputs<Element>>() {
            @Override
            public void invoke(PEChangeOutputs<Element> outputs) {
                // Every handler reads the observer again on each call instead of capturing it, so
                // the handlers hold only the listener and do nothing once the observer is gone.
                Object target = getObserver();
                if (target != null) {
                    listener.onListReset((ObserverType) target, outputs.oldItems, outputs.newItems);
                }
            }
        };
        this.insertHandler = new IHandler<PEInsertOutputs<Element>>() {
            @Override
            public void invoke(PEInsertOutputs<Element> outputs) {
                Object target = getObserver();
                if (target != null) {
                    listener.onItemsInserted((ObserverType) target, outputs.oldItems, outputs.newItems, outputs.range);
                }
            }
        };
        this.deleteHandler = new IHandler<PEDeleteOutputs<Element>>() {
            @Override
            public void invoke(PEDeleteOutputs<Element> outputs) {
                Object target = getObserver();
                if (target != null) {
                    listener.onItemsRemoved((ObserverType) target, outputs.oldItems, outputs.newItems, outputs.range);
                }
            }
        };
        this.replaceHandler = new IHandler<PEReplaceOutputs<Element>>() {
            @Override
            public void invoke(PEReplaceOutputs<Element> outputs) {
                Object target = getObserver();
                if (target != null) {
                    listener.onItemsReplaced((ObserverType) target, outputs.oldItems, outputs.newItems, outputs.oldRange, outputs.newRange);
                }
            }
        };
    }

    /**
     * One generic interface serves all four handlers; the Outputs holder type decides which data
     * each handler receives.
     */
    interface IHandler<Outputs> {
        void invoke(Outputs outputs);
    }

    static final class PEChangeOutputs<Element> {
        final List<Element> oldItems;
        final List<Element> newItems;

        PEChangeOutputs(List<Element> oldItems, List<Element> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }
    }

    static final class PEInsertOutputs<Element> {
        final List<Element> oldItems;
        final List<Element> newItems;
        final PEIndexRange range;

        PEInsertOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange range) {
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.range = range;
        }
    }

    static final class PEDeleteOutputs<Element> {
        final List<Element> oldItems;
        final List<Element> newItems;
        final PEIndexRange range;

        PEDeleteOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange range) {
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.range = range;
        }
    }

    /**
     * Unlike insert and delete, a replacement carries two ranges because it covers a stretch of
     * both lists.
     */
    static final class PEReplaceOutputs<Element> {
        final List<Element> oldItems;
        final List<Element> newItems;
        final PEIndexRange oldRange;
        final PEIndexRange newRange;

        PEReplaceOutputs(List<Element> oldItems, List<Element> newItems, PEIndexRange oldRange, PEIndexRange newRange) {
            this.oldItems = oldItems;
            this.newItems = newItems;
            this.oldRange = oldRange;
            this.newRange = newRange;
        }
    }
}
