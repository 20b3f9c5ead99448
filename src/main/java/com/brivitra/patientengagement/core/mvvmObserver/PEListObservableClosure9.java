package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

class PEListObservableClosure9 implements PEObservable.IAction<PEListBinding> {

    List items;
    PEIndexRange range;
    PEListObservable observable;

    @Override
    public void execute(PEListBinding binding) {
        // Identical to Closure8: a deletion notification using the stored snapshot and current
        // items.
        binding.deleteHandler.invoke(new PEListBinding.PEDeleteOutputs<>(items, observable.items, range));
    }
}
