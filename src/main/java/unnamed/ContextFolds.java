package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CopyableThreadContextElement;

/**
 * Fold steps over a coroutine context. Kind 2 tells whether any element is copyable; kinds 3 and 4
 * rebuild a context, copying each copyable element for the child.
 */
public final class ContextFolds implements Function2<Object, CoroutineContext.Element, Object> {
    public final byte kind;

    public ContextFolds(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object result, CoroutineContext.Element element) {
        boolean copyable = element instanceof CopyableThreadContextElement;
        if (this.kind == 2) {
            return (Boolean) result || copyable;
        }
        return ((CoroutineContext) result).plus(copyable ? ((CopyableThreadContextElement) element).copyForChild() : element);
    }
}
