package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

class PEListObservableClosure5 implements PEObservable.IAction<PEListBinding> {

    List items;
    PEIndexRange range;
    PEListObservable observable;

    @Override
    public void execute(PEListBinding binding) {
        // Reads the observable's items at execution time, so listeners see the current list as the
        // new contents.
        binding.insertHandler.invoke(new PEListBinding.PEInsertOutputs<>(items, observable.items, range));
    }
}
