package talvator.dars;

public final class EmptyStubLima {
}
