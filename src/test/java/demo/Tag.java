package demo;

/** A mapped class that the properties files leave out, for mapping at run time. */
public class Tag {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
