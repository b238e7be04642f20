/*
 * Describes a query over the bucket data: a path, a branch, author and extension filters, and how
 * results are broken down. Every constructor sends authors and extensions through the check
 * methods. These turn null into an all-authors or all-extensions marker and an empty string into a
 * no-author or no-extension marker, lowercase author names, and put extensions in a leading-dot
 * form. The title and label methods then turn these normalized values into display text, returning
 * null where a marker means no filter applies.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ParameterSetRetrieve extends ParameterSet {
    public static enum BreakdownOption {
        NONE, SUBDIR, AUTHOR, EXTN
    }

    public final String[] authors;
    public final String[] extensions;
    public final BreakdownOption breakdown;

    /**
     * This flag is only stored and returned here; it starts false and no constructor sets it.
     */
    private boolean miniChart = false;

    public boolean isMiniChart() {
        return miniChart;
    }

    public void setMiniChart(boolean miniChart) {
        this.miniChart = miniChart;
    }

    public String getFormattedLabel(){
        // Returns "(trunk)" when the inherited isTrunkLike() is true, and the raw branch name
        // otherwise.
        return isTrunkLike() ? "(trunk)" : branch;
    }

    public boolean isTargetAuthor(String author){
            // The match ignores case, so "Alice" matches a stored "alice", while a marker matches
            // only itself.
            for (String auth : authors) {
                if (auth.equalsIgnoreCase(author)) {
                    return true;
                }
            }
            return false;
    }

    public String getBranchTitle(){
        // A null or empty branch gives no title, and the trunklike marker gets a fixed wording
        // instead of the marker text.
        if(branch==null ||branch.equals("")){
            return null;
        }
        if("__TRUNKLIKE__".equals(branch)){
            return "Branch trunklike";
        }else{
            return "Branch "+branch;    
        }

    }
    public String getAuthorTitle(){
        if(authors==null || authors.length<=0){
            return null;
        }
        // A lone all-authors marker means no filter, so there is no title. Two or more authors
        // print as a list, for example "Authors [alice, bob]".
        if(authors.length==1){
            if("__ALL_AUTHORS__".equals(authors[0])){
                return null;
            }else{
                return "Author "+ authors[0] ;
            }
        }else{
            return "Authors "+ Arrays.toString(authors) ;
        }

    }

    public String getExtnTitle(){
        if(extensions==null || extensions.length<=0){
            return null;
        }
        // Follows the same rules as getAuthorTitle, applied to the all-extensions marker.
        if(extensions.length==1){
            if(extensions[0].equals("__ALL_EXTENSIONS__")){
                return null;
            }else{
                return "File Extension "+extensions[0];
            }
        }else{
            return "File Extensions "+ Arrays.toString(extensions);
        }
    }





    public boolean isNoBreakdown() {
        return breakdown == BreakdownOption.NONE;
    }

    public ParameterSetRetrieve(Path path, String branch, List<String> extensions,
                                List<String> authors, BreakdownOption breakdown) {
        super(path, branch);
        this.authors = checkAuthors(authors);
        this.breakdown = breakdown;
        this.extensions = checkExtensions(extensions);
    }

    public ParameterSetRetrieve(Path path, String branch, String extension, String author, BreakdownOption breakdown) {
        super(path, branch);
        this.authors = new String[]{checkAuthor(author)};
        this.breakdown = breakdown;
        this.extensions = new String[]{checkExtension(extension)};
    }

    public ParameterSetRetrieve(Path path, String branch, String extension, String author) {
        super(path, branch);
        this.authors = new String[]{checkAuthor(author)};
        this.breakdown = BreakdownOption.NONE;
        this.extensions = new String[]{checkExtension(extension)};
    }

    public ParameterSetRetrieve(Path path, String branch, String extension) {
        super(path, branch);
        this.authors = new String[]{"__ALL_AUTHORS__"};
        this.breakdown = BreakdownOption.NONE;
        this.extensions = new String[]{checkExtension(extension)};
    }

    public ParameterSetRetrieve(Path path, String branch) {
        super(path, branch);
        this.authors = new String[]{"__ALL_AUTHORS__"};
        this.breakdown = BreakdownOption.NONE;
        this.extensions = new String[]{"__ALL_EXTENSIONS__"};
    }

    /**
     * Uses the trunklike marker as the branch, with no author, extension or breakdown filter.
     */
    public ParameterSetRetrieve(Path path) {
        super(path, "__TRUNKLIKE__");
        this.authors = new String[]{"__ALL_AUTHORS__"};
        this.breakdown = BreakdownOption.NONE;
        this.extensions = new String[]{"__ALL_EXTENSIONS__"};
    }

    public String toString() {
        return "Parameters: path " + path + ", branch " + branch + ", authors " + Arrays.toString(authors) +
               ", extensions " + Arrays.toString(extensions) + ", breakdown " + breakdown;
    }

    private String[] checkAuthors(List<String> authors) {
        if (authors == null) {
            return new String[]{"__ALL_AUTHORS__"};
        }
        // A null list means every author, but an empty list yields an empty array, which
        // isAllAuthors then reports as false.
        String[] authArray = new String[authors.size()];
        authors.toArray(authArray);
        for (int i = 0; i < authArray.length; i++) {
            authArray[i] = checkAuthor(authArray[i]);
        }
        return authArray;
    }

    /**
     * Null maps to the all-authors marker and "" to the no-author marker, and both markers are
     * kept as written. Anything else is lowercased with the US locale, as ParameterSetInsert does
     * with its author names.
     */
    private String checkAuthor(String author) {
        if (author == null) {
            return ("__ALL_AUTHORS__");
        } else {
            if (author.equals("")) {
                return ("__NO_AUTHOR__");
            } else if (author.equals("__NO_AUTHOR__") || author.equals("__ALL_AUTHORS__")) {
                return (author);
            } else {
                return (author.toLowerCase(Locale.US));
            }
        }
    }

    private String checkExtension(String extn) {
        if (extn == null) {
            return ("__ALL_EXTENSIONS__");
        } else {
            if (extn.equals("")) {
                return ("__NO_EXTENSION__");
            } else {
                return processExtension(extn);
            }
        }
    }

    private String[] checkExtensions(List<String> extns) {
        if (extns == null) {
            return new String[]{"__ALL_EXTENSIONS__"};
        }
        String[] extnArray = new String[extns.size()];
        extns.toArray(extnArray);
        for (int i = 0; i < extnArray.length; i++) {
            extnArray[i] = checkExtension(extnArray[i]);
        }
        return extnArray;
    }

    /**
     * Markers pass through unchanged. Otherwise the text from the first dot on is kept, so "java"
     * and "Foo.java" both give ".java", "a.tar.gz" gives ".tar.gz", and ".java" is returned as is.
     */
    private String processExtension(String extension) {
        if (extension.equals("__NO_EXTENSION__") || extension.equals("__ALL_EXTENSIONS__")) {
            return (extension);
        }
        int dot = extension.indexOf(".");
        if (dot > 0) {
            return extension.substring(dot);
        } else if (dot < 0) {
            return "." + extension;
        } else {
            return extension;
        }
    }

    /**
     * This is true only for exactly one entry equal to the marker, so an array mixing the marker
     * with names counts as filtered.
     */
    public boolean isAllAuthors() {
        return authors.length == 1 && authors[0].equals("__ALL_AUTHORS__");
    }

    public boolean isAllExtensions() {
        return extensions.length == 1 && extensions[0].equals("__ALL_EXTENSIONS__");
    }
}
