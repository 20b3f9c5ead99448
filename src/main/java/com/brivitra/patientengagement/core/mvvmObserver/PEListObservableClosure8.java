package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

class PEListObservableClosure8 implements PEObservable.IAction<PEListBinding> {

    List items;
    PEIndexRange range;
    PEListObservable observable;

    @Override
    public void execute(PEListBinding binding) {
        // Reports a deletion with the stored snapshot as the old contents and the observable's
        // current items as the new ones.
        binding.deleteHandler.invoke(new PEListBinding.PEDeleteOutputs<>(items, observable.items, range));
    }
}
